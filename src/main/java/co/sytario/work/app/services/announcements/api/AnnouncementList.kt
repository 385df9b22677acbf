/*
 * Wraps the announcement list held in the response body's content field.
 */
package co.sytario.work.app.services.announcements.api

data class AnnouncementList(val announcements: List<Announcement>)
