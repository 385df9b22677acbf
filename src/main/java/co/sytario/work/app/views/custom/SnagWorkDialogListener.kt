/*
 * Callbacks a SnagWorkDialog fires for action and cancel taps.
 */
package co.sytario.work.app.views.custom

interface SnagWorkDialogListener {
    fun onActionTaken()
    fun onCanceled()
}
