/*
 * Pairs the document version ids with an UpdateStatus value.
 */
package co.sytario.work.app.services.pactsafe

data class PactSafePost(
    val documentVersionIds: List<String>,
    val status: UpdateStatus
)
