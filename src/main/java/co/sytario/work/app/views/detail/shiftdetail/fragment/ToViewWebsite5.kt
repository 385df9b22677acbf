/*
 * Converts a Unit value into a new ViewWebsite event; the input is ignored, and each call returns
 * a fresh instance.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment

import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailEvent

import io.reactivex.functions.Function

import kotlin.Unit

private object ToViewWebsite5 : Function<Unit, ShiftDetailEvent.ViewWebsite> {
    override fun apply(it: Unit): ShiftDetailEvent.ViewWebsite = ShiftDetailEvent.ViewWebsite()
}
