package telriren.utils

import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toJavaLocalDateTime
import kotlinx.datetime.toLocalDateTime

/** Which picker the date-time dialog shows. */
enum class Picking { Date, Time }

fun instantFrom(millis: Long): Instant = Instant.fromEpochMilliseconds(millis)

/**
 * Turns a field's placeholder pattern, such as `MM/DD/YYYY hh:mma`, into the pattern [format] reads:
 * the day and year holders are written in lower case.
 */
fun replaceHolders(pattern: String): String = pattern.replace('D', 'd').replace('Y', 'y')

/** Formats the instant [millis] as the wall time in [zone], by a pattern that [replaceHolders] gave. */
fun format(pattern: String, millis: Long, zone: TimeZone): String =
    DateTimeFormatter.ofPattern(pattern, Locale.US)
        .format(instantFrom(millis).toLocalDateTime(zone).toJavaLocalDateTime())

fun requiresDate(pattern: String): Boolean = pattern.any { it in "yMd" }

fun requiresTime(pattern: String): Boolean = pattern.any { it in "hHm" }
