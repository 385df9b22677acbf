/*
 * Moshi adapter converting Date to and from ISO 8601 strings through Gson's internal utility; any
 * parse failure yields null instead of throwing.
 */
package co.sytario.work.app.services.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

import java.text.ParsePosition
import java.util.Date

class ISO8601DateAdapter {
    @ToJson fun toJson(date: Date): String = com.google.gson.internal.bind.util.ISO8601Utils.format(date)
    @FromJson fun fromJson(string: String): Date? {
        return try {
            com.google.gson.internal.bind.util.ISO8601Utils.parse(string, ParsePosition(0))
        } catch (e: Exception) {
            null
        }
    }
}
