package telriren

/** The platform resources that the controls load; on desktop each names a classpath path. */
object R {
    object drawable {
        /**
         * This is resolved on the classpath, so moving the image file means changing this path.
         */
        const val ic_view = "drawable/ic_view.png"
    }
}
