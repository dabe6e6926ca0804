package telriren.tools.visibility

enum class Visibility { Visible, Hidden }
