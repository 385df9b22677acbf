/*
 * Top-level body of the announcements response, whose content holds the list.
 */
package co.sytario.work.app.services.announcements.api

data class AnnouncementResponse(val content: AnnouncementList)
