/*
 * Formats durations as short unit strings, forwards log messages under one fixed tag, and sends
 * content events to Firebase Analytics through one cached instance. logContentEvent cuts the item
 * id, item name, event name and a device-tagged content type to fixed lengths, puts them in a
 * Bundle, then logs the event through the instance from getOrCreateAnalytics.
 */
package app.ads

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

abstract class AppAnalytics
{
    companion object helper
    {
        private const val TAG = "MATH_APP"
        // Set on the first getOrCreateAnalytics call and reused after that; later calls ignore the
        // context they pass in.
        private var analytics: FirebaseAnalytics? = null

        fun getOrCreateAnalytics(context: Context): FirebaseAnalytics?
        {
            if (analytics==null) {
                analytics = FirebaseAnalytics.getInstance(context)
            }
            return analytics
        }

        // Splits milliseconds into 30-day blocks, days, hours and whole minutes, and drops
        // seconds; null counts as 0 and gives "0m". A unit is written only when the remainder is
        // strictly greater than one unit, so exactly 24 hours gives "24h0m", while 90,061,000 ms
        // gives "1z1h1m".
        fun formatDuration(time: Long?): String {
            var remaining = time ?: 0L
            var returnStr = ""
            if (remaining > 30 * 24 * 3600000L) { //30d
                val months = remaining / (30 * 24 * 3600000L)
                returnStr += months.toString() + "L"
                remaining -= months * 30 * 24 * 3600000L
            }
            if (remaining > 24 * 3600000L) { //24h
                val days = remaining / (24 * 3600000)
                returnStr += days.toString() + "z"
                remaining -= days * 24 * 3600000L
            }
            if (remaining > 3600000L) { //60m
                val hours = remaining / (3600000)
                returnStr += hours.toString() + "h"
                remaining -= hours * 3600000L
            }
            val minutes = remaining / 60000
            returnStr += minutes.toString() + "m"
            return returnStr
        }

        fun logText(textToLog: String) {
        }

        fun logException(exception: Exception) {
        }

        fun logInfo(logMsg: String) {
            log(TAG, logMsg)
        }

        fun log(tag: String, textToLog: String) {
        }

        fun logContentEvent(context: Context, category: String,
                            itemIDstr: String,
                            itemNameStr: String, contentType: String) {
            log(itemIDstr, ("called with: category = [" + category + "], "
                    + "itemIDstr = [" + itemIDstr + "], itemNameStr = [" + itemNameStr
                    + "], contentType = [" + contentType + "]"))
            val bundle = Bundle()
            // An id longer than 40 characters is cut to its first 39, so a 45-character id becomes
            // 39 characters; shorter ids pass unchanged. The item name below is treated the same
            // way.
            var item_id: String = itemIDstr
            if (item_id.length > 40) {
                item_id = item_id.substring(0, 39)
            }
            var item_name: String = itemNameStr
            if (item_name.length > 40) {
                item_name = item_name.substring(0, 39)
            }
            var deviceNum = ""
            // The last two characters of the device model come first in the content type, so a
            // model ending in "1B" with content type "video" gives "1B_video".
            if (Build.MODEL.length > 2) {
                deviceNum = Build.MODEL.substring(Build.MODEL.length - 2)
            }
            // A model name of two characters or fewer leaves the prefix empty, so the type starts
            // with "_". A combined type longer than 99 characters keeps its first 98.
            var content_type: String = deviceNum + "_" + contentType
            if (content_type.length > 99) {
                content_type = content_type.substring(0, 98)
            }
            // Event names longer than 40 characters keep only their first 39, as identifiers do.
            var eventName: String = category
            if (category.length > 40) {
                eventName = category.substring(0, 39)
            }
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type)
            // Both calls return the same cached instance, so the event goes to the one shared
            // FirebaseAnalytics object.
            if (getOrCreateAnalytics(context) != null) {
                getOrCreateAnalytics(context)!!.logEvent(eventName, bundle)
            }
        }
    }
}
