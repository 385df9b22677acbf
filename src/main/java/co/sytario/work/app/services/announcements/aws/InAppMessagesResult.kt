/*
 * Outcome of a fetch: the parsed list, or an error that carries no details.
 */
package co.sytario.work.app.services.announcements.aws

sealed class InAppMessagesResult {
    data class Success(val announcementList: AnnouncementList) : InAppMessagesResult()
    class Error : InAppMessagesResult()
}
