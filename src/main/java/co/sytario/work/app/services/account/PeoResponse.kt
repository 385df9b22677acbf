/*
 * Wraps the link as the content field of the link endpoint's response body.
 */
package co.sytario.work.app.services.account

data class PeoResponse(
        val content: PeoLink
)
