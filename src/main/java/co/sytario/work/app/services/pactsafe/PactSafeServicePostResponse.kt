package co.sytario.work.app.services.pactsafe

/**
 * Result of an agreement post: either the agreed version ids or the failure's throwable.
 */
sealed class PactSafeServicePostResponse {
    class Success(val documentVersionIds: List<String>): PactSafeServicePostResponse()
    data class Error(val throwable: Throwable): PactSafeServicePostResponse()
}
