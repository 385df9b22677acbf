/*
 * Outcome emitted by PeoService: a URL on success, otherwise a nullable message.
 */
package co.sytario.work.app.services.account

sealed class PeoResult {
    data class Success(val url: String) : PeoResult()
    data class Error(val message: String?) : PeoResult()
}
