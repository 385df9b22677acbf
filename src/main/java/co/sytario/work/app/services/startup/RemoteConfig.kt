/*
 * Holds the app's configuration as an in-memory list of key/value string pairs that the rest of
 * the app reads by key. The list stays empty until set or setDefaults replaces it. setDefaults
 * fills it from the bundled remote_config_defaults XML. A remote source can also overlay those
 * defaults through getRemoteConfigList, and the result is then stored with set. The typed getters
 * each scan for the first pair with a matching key and fall back to an empty string, false or zero
 * when the key is absent.
 */
package co.sytario.work.app.services.startup

import android.content.Context
import co.sytario.work.app.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

object RemoteConfig {

    /**
     * Lookup keys for the getters below. After a remote fetch a key only has a value if the
     * defaults XML also lists it, because getRemoteConfigList copies its keys from that local
     * list.
     */
    const val AWS_BASE_URL = "s_aws_base_url"
    const val LOGIN_BASE_URL = "s_login_base_url"
    const val SIGN_IN_URL = "s_sign_in_url"
    const val SHIFTS_INFO_TEXT_URL = "s_shifts_info_text_url"
    const val WORK_ANNOUNCEMENTS_URL = "s_announcements_url"
    const val WORK_WEB_URL = "s_work_web_url"
    const val DEFAULT = "default"
    const val WORK_WEB_CLOCKOUT = "a_work_web_clockout"
    const val WORK_WEB_NO_SHOW = "a_work_web_no_show"
    const val LOGIN_REDIRECT_URL = "s_login_redirect_url"
    const val WORK_HELP_CENTER = "s_work_help_center_url"
    const val WORK_WEB_GET_STARTED = "s_get_started"
    const val WORK_WEB_FAQ = "s_faq"
    const val WORK_WEB_UPLOAD_DOCUMENT = "s_upload_document"
    const val WORK_WEB_CONTACT_US = "s_work_web_contact_us"
    const val WORK_WEB_COOKIE = "s_work_web_cookie"
    const val MPI_URL = "s_mpi_url"
    const val WORK_WEB_ISSUE_TRACKER = "s_issue_tracker"
    const val WORK_WEB_PAYCHEX_URL = "s_paychex_url"
    const val WORK_WEB_FORGOT_PASSWORD = "a_work_web_forgot_password"
    const val SEEKER_WEB_URL = "s_seeker_web_url"
    const val FORCE_UPGRADE_URL = "a_upgrade_url"
    const val FORCE_UPGRADE_HARDVERSION_MESSAGE = "a_hardVersion_message"
    const val FORCE_UPGRADE_HARDVERSION_TITLE = "a_hardVersion_title"
    const val FORCE_UPGRADE_SOFTVERSION_MESSAGE = "a_softVersion_message"
    const val FORCE_UPGRADE_SOFTVERSION_TITLE = "a_softVersion_title"

    /**
     * Replaced as a whole by set and setDefaults, never edited in place. Before either runs, every
     * getter returns its fallback.
     */
    private var configList: List<Pair<String, String>> = listOf()

    fun get(): List<Pair<String, String>> {
        return configList
    }

    fun set(newConfig: List<Pair<String, String>>) {
        configList = newConfig
    }

    fun setDefaults(context: Context) {
        configList = getDefaults(context)
    }

    fun getString(key: String): String {
        val item = configList.firstOrNull { it.first == key }
        return if (item != null) {
            item.second
        } else {
            ""
        }
    }

    fun getBoolean(key: String): Boolean {
        val item = configList.firstOrNull { it.first == key }
        // String?.toBoolean is true only for "true" in any letter case, so a missing key or other
        // text such as "1" gives false.
        return item?.second.toBoolean()
    }

    fun getDouble(key: String): Double {
        val item = configList.firstOrNull { it.first == key }
        // A missing key gives 0.0, but a present value that is not a number throws
        // NumberFormatException.
        return item?.second?.toDouble() ?: 0.0
    }

    fun getLong(key: String): Long {
        val item = configList.firstOrNull { it.first == key }
        // As with getDouble, an absent key gives 0, while text such as "1.5" throws
        // NumberFormatException.
        return item?.second?.toLong() ?: 0
    }

    @Throws(XmlPullParserException::class, IOException::class)
    fun getDefaults(context: Context): List<Pair<String, String>> {
        val parser = context.resources.getXml(R.xml.remote_config_defaults)
        var eventType = parser.eventType
        // The map keeps one value per key, so a key repeated in the XML keeps the later entry's
        // value. Insertion order sets the order of the returned list.
        val map = mutableMapOf<String, String>()

        var nextKey: String = ""
        var nextValue: String = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            val tagName = parser.name
            if (eventType == XmlPullParser.START_TAG) {
                if (tagName == "key") {
                    nextKey = parser.nextText()
                } else if (tagName == "value") {
                    nextValue = parser.nextText()
                }
            }
            // an entry is complete once its closing tag is reached
            if (eventType == XmlPullParser.END_TAG && tagName == "entry") {
                map[nextKey] = nextValue
            }
            eventType = parser.next()
        }
        parser.close()
        return map.toList()
    }

    fun getRemoteConfigList(localList: List<Pair<String, String>>, firebaseRemoteConfig: FirebaseRemoteConfig): List<Pair<String, String>> {
        val newList = mutableListOf<Pair<String, String>>()
        // The output follows localList's keys and order, so keys that exist only remotely are
        // dropped.
        localList.forEach {
            val key = it.first
            val newValue = firebaseRemoteConfig.getString(it.first)
            if (newValue != null) {
                newList.add(Pair(key, newValue))
            } else {
                newList.add(it)
            }
        }
        return newList
    }
}
