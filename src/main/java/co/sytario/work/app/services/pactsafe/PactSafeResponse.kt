/*
 * Wraps a PactSafeGetCollection in a non-null content field.
 */
package co.sytario.work.app.services.pactsafe

data class PactSafeResponse(
    val content: PactSafeGetCollection
)
