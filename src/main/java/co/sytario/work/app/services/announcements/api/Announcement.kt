/*
 * Holds one announcement. Equality and hashing use only the id, so list lookups ignore url,
 * interval and shown time.
 */
package co.sytario.work.app.services.announcements.api

data class Announcement(val id: String, val url: String, val interval: Long?, val timeShown: Long?) {

    // Announcements are equal when their ids match
    override fun equals(other: Any?): Boolean {
        return other is Announcement && id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
