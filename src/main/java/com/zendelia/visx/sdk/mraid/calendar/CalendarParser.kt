package com.zendelia.visx.sdk.mraid.calendar

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * handles JSON to Intent Recurrence parsing
 */
object CalendarParser {

    private val DAY_ABBREVIATIONS = arrayOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")

    /**
     * Takes the last six characters as the offset, its sign then HH:mm, e.g. "+02:00".
     * Everything earlier is the date and time. Input shorter than six characters throws
     * ParseException, as any other date that can't be read.
     */
    @Throws(ParseException::class)
    fun parseDateTime(input: String): Date {
        if (input.length < 6) throw ParseException("Unparseable date: \"$input\"", 0)
        //Split the date, hours, and timezone
        val dateString = input.substring(0, input.length - 6)
        val sign = input[input.length - 6]
        val timeZone = input.substring(input.length - 5)

        //Parse the date
        val dateFormats = arrayOf<DateFormat>(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault()),
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()),
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        )
        // The date and time are read as UTC, then moved by the given offset.
        dateFormats.forEach { it.timeZone = TimeZone.getTimeZone("UTC") }

        val offsetFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        var date: Date? = null
        // The longest pattern is tried first. parse accepts a matching prefix, so a shorter
        // pattern tried earlier would drop the seconds. Only the last pattern's failure is
        // rethrown.
        for (i in dateFormats.indices) {
            try {
                date = dateFormats[i].parse(dateString)
                break
            }catch (e: ParseException) {
                if (i == dateFormats.size - 1) {
                    throw e
                }
            }
        }

        var hoursMinutes = timeZone
        if (timeZone.contains("+")) {
            //Drop the plus sign before parsing the offset
            hoursMinutes = hoursMinutes.replace("+", "")
        }
        // The offset is read with the HH:mm pattern.
        val timeDate = offsetFormat.parse(hoursMinutes)

        val calDate = Calendar.getInstance()
        if (date != null) {
            calDate.time = date
        }

        val caltime = Calendar.getInstance()
        if (timeDate != null) {
            caltime.time = timeDate
        }

        //If the sign is +, then the time should be subtracted. If it's negative, it should be added to the final date.
        val factor = if (sign == '+') -1 else 1
        // The offset's hours and minutes move the date: offset 02:30 with '+' subtracts 150
        // minutes.
        calDate.add(Calendar.MINUTE, factor * (caltime.get(Calendar.HOUR_OF_DAY) * 60 + caltime.get(Calendar.MINUTE)))

        return calDate.time
    }

    /**
     * Shared state for the append steps. parseRecurrence assigns both fields before any step runs.
     */
    private lateinit var recurrence: StringBuilder
    private lateinit var jsonObject: JSONObject

    /**
     * Example: {"frequency":"weekly","interval":2,"daysInWeek":[1,3]} gives
     * "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE". Malformed JSON returns null. A bad "expires" date
     * throws ParseException out of this method.
     */
    @Throws(ParseException::class)
    fun parseRecurrence(jsonRecurrence: String): String? {
        var recurrenceRule: String? = null

        try {
            jsonObject = JSONObject(jsonRecurrence)
            recurrence = StringBuilder()

            // The parts appear in this order: FREQ, INTERVAL, BYMONTHDAY, BYDAY, BYYEARDAY, UNTIL,
            // BYMONTH. Each part after the first is preceded by ";", and absent keys add nothing.
            appendFrequency()
            appendIntervalAndDays()
            appendUntilAndMonths()

            //build recurrence string
            recurrenceRule = recurrence.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return recurrenceRule
    }

    private fun appendFrequency() {
        try{
            val frequency = jsonObject.getString("frequency").uppercase(Locale.ROOT)
            recurrence.append("FREQ=${frequency}")
        } catch (e: JSONException){
            Log.w("VISX_SDK --->", e.message ?: "setFrequency JSONException message null")
        }
    }

    private fun appendIntervalAndDays() {
        try{
            val interval = jsonObject.getInt("interval")
            if(recurrence.toString() != ""){
                recurrence.append(";")
            }
            recurrence.append("INTERVAL=$interval")

        } catch (e: JSONException){
            Log.w("VISX_SDK --->", e.message ?: "setInterval JSONException message null")
        }

        //Get days in month, if present
        val daysInMonth = formatIntList(jsonObject, "daysInMonth", "BYMONTHDAY")
        if(daysInMonth != ""){
            if(recurrence.toString() != ""){
                recurrence.append(";")
            }
            recurrence.append(daysInMonth)
        }

        //Get days in week, if present
        try{
            val daysInWeek = jsonObject.getJSONArray("daysInWeek")
            if(recurrence.toString() != ""){
                recurrence.append(";")
            }
            recurrence.append("BYDAY=")
            for (i in 0 until daysInWeek.length())   {
                if (i > 0) {
                    recurrence.append(",")
                }
                val day = daysInWeek.getInt(i)
                // Index 0 is Sunday, through 6 for Saturday.
                val dayS = if (day in 0..6) DAY_ABBREVIATIONS[day] else null
                recurrence.append(dayS)
            }

        }catch (e: JSONException){

        }

        //Get days in year, if present
        val daysInYear = formatIntList(jsonObject, "daysInYear", "BYYEARDAY")
        if(daysInYear != ""){
            if(recurrence.toString() != ""){
                recurrence.append(";")
            }
            recurrence.append(daysInYear)
        }
    }

    private fun appendUntilAndMonths(){
        //Get experation date, if present
        try{
            val until = jsonObject.getString("expires")
            if(recurrence.toString() != ""){
                recurrence.append(";")
            }
            // The prefix is appended before the date is parsed. A ParseException escapes here and
            // abandons the whole rule.
            recurrence.append("UNTIL=")
            val untilDate = parseDateTime(until)
            // The expiry is written as local time with no zone suffix.
            val dateFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ROOT)
            recurrence.append(dateFormat.format(untilDate))
        } catch (e: JSONException){

        }

        //Get months in year, if present
        val monthsInYear = formatIntList(jsonObject, "monthsInYear", "BYMONTH")
        if(monthsInYear != ""){
            if(recurrence.toString() != ""){
                recurrence.append(";")
            }
            recurrence.append(monthsInYear)
        }
    }
    
    /**
     * Returns "" when the array is absent, so callers add nothing. For example, [1,15] with
     * "BYMONTHDAY" gives "BYMONTHDAY=1,15".
     */
    private fun formatIntList(json: JSONObject, arrayName: String, rrulePrefix: String): String{
        val ints = StringBuilder()

        try{
            val array = json.getJSONArray(arrayName)
            ints.append(rrulePrefix).append("=")

            for (i in 0 until array.length())
            {
                if (i > 0) {
                    ints.append(",")
                }
                val day = array.getInt(i)
                ints.append(day)
            }

        } catch (e: JSONException){}

        return ints.toString()
    }

}
