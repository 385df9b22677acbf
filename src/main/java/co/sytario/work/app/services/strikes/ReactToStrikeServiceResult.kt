/*
 * Outcome of one strike reaction; both cases echo the id and the choice, and Error defaults its
 * type to DEFAULT.
 */
package co.sytario.work.app.services.strikes

import co.sytario.work.app.services.ErrorType

sealed class ReactToStrikeServiceResult {
    data class Error(val strikeId: String, val isAccepted: Boolean, val errorType: ErrorType? = ErrorType.DEFAULT) : ReactToStrikeServiceResult()
    data class Success(val strikeId: String, val isAccepted: Boolean) : ReactToStrikeServiceResult()
}
