/*
 * Wrapper for the list of announcements parsed from the fetched response.
 */
package co.sytario.work.app.services.announcements.aws

data class AnnouncementList(val announcements: List<AwsAnnouncement>)
