/*
 * Converts a Unit value into a new CallManager event, the same mapping that ToCallManager3
 * performs, with a fresh instance per call.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment

import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailEvent

import io.reactivex.functions.Function

import kotlin.Unit

private object ToCallManager23 : Function<Unit, ShiftDetailEvent.CallManager> {
    override fun apply(it: Unit): ShiftDetailEvent.CallManager = ShiftDetailEvent.CallManager()
}
