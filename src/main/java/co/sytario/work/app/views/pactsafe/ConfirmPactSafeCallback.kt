package co.sytario.work.app.views.pactsafe

/**
 * Confirmed Callback
 *
 * Callback for success or error submission of confirmed terms to PactSafe
 *
 */
interface ConfirmPactSafeCallback {
    fun success()
    /**
     * Carries the exception together with a separate reason name and reason text.
     */
    fun failure(exception: Exception, reasonName: String, reasonText: String)
}
