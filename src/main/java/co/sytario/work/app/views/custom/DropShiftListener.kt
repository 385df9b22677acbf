/*
 * Callbacks for a drop-shift dialog: submit a reason string, or cancel.
 */
package co.sytario.work.app.views.custom

interface DropShiftListener {
    fun onSubmitReasonTap(reason: String)
    fun onCancel()
}
