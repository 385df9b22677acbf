/*
 * Converts a Unit value into a new ClaimShift event, matching ToClaimShift11; the input is ignored
 * and each call builds a fresh instance.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment

import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailEvent

import io.reactivex.functions.Function

import kotlin.Unit

private object ToClaimShift15 : Function<Unit, ShiftDetailEvent.ClaimShift> {
    override fun apply(it: Unit): ShiftDetailEvent.ClaimShift = ShiftDetailEvent.ClaimShift()
}
