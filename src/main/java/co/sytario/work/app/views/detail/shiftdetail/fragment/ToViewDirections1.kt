/*
 * Converts a Unit value into a new ViewDirections event; the input carries no data, and each call
 * returns a fresh instance.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment

import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailEvent

import io.reactivex.functions.Function

import kotlin.Unit

private object ToViewDirections1 : Function<Unit, ShiftDetailEvent.ViewDirections> {
    override fun apply(it: Unit): ShiftDetailEvent.ViewDirections = ShiftDetailEvent.ViewDirections()
}
