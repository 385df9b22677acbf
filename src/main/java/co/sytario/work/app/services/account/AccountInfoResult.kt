/*
 * Outcome of one account fetch: a failure or the parsed response.
 */
package co.sytario.work.app.services.account

sealed class AccountInfoResult {
    class Error : AccountInfoResult()
    data class Success(val accountResponse: AccountResponse) : AccountInfoResult()
}
