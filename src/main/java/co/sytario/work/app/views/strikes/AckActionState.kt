/*
 * Three marker states for an action; each is a plain class, so no two instances are ever equal.
 */
package co.sytario.work.app.views.strikes

sealed class AckActionState {
    class ContactTapped : AckActionState()
    class AcknowledgeTapped : AckActionState()
    class None : AckActionState()
}
