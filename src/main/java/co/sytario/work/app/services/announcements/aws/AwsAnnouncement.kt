/*
 * A single announcement entry, whose version and expiry fields may be absent.
 */
package co.sytario.work.app.services.announcements.aws

data class AwsAnnouncement(val id: String, val url: String, val androidVersion: String?, val validUntil: String?)
