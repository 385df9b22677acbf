package co.sytario.work.app.services.pactsafe

/**
 * Reports fetched ids on success, or a failure with no detail.
 */
interface PactSafeServiceGetCallback {
    fun success(ids: ArrayList<String>)
    fun failure()
}
