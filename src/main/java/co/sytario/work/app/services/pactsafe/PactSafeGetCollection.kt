/*
 * Wraps the required documents list, which is itself nullable.
 */
package co.sytario.work.app.services.pactsafe

data class PactSafeGetCollection(
    val requiredDocuments: List<PactSafeGetCollectionItem>?
)
