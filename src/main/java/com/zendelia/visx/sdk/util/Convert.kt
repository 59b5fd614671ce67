/*
 * Parses a string to Int, returning 0 for null and for non-numeric input; the non-numeric case
 * also logs a warning. For example, "12a" gives 0. The other three functions delegate to this, and
 * parseLimit widens the result to Long.
 */
package com.zendelia.visx.sdk.util

import com.zendelia.visx.sdk.logger.VISXLog

object Convert {
    fun parseIntSafe(input: String?): Int {
        var output = 0
        input?.apply {
            try {
                output = input.toInt()
            } catch (ex: NumberFormatException) {
                VISXLog.logWarning("Exception parsing String to Int ${ex.message}")
            }
        }
        return output
    }

    fun toInt(input: String?): Int = parseIntSafe(input)

    fun stringToInt(input: String?): Int = parseIntSafe(input)

    fun parseLimit(input: String?): Long = parseIntSafe(input).toLong()
}
