/*
 * Converts a Unit value into a new DropShift event, matching ToDropShift13; the input is ignored
 * and each call builds a fresh instance.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment

import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailEvent

import io.reactivex.functions.Function

import kotlin.Unit

private object ToDropShift19 : Function<Unit, ShiftDetailEvent.DropShift> {
    override fun apply(it: Unit): ShiftDetailEvent.DropShift = ShiftDetailEvent.DropShift()
}
