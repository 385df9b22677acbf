/*
 * Body of the acknowledge PUT, holding only whether the strike was accepted.
 */
package co.sytario.work.app.services.strikes

data class ReactToStrikeRequest(val accepted: Boolean)
