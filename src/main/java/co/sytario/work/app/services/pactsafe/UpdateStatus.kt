package co.sytario.work.app.services.pactsafe

/**
 * PactSafeService sends only Agreed when confirming documents.
 */
enum class UpdateStatus {
    Displayed, Updated, Agreed, Visited, Sent, Disagreed
}
