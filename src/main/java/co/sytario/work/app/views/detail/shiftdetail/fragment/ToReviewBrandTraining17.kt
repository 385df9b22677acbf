/*
 * Converts a Unit value into a new ReviewBrandTraining event; the input carries no data, and each
 * call returns a fresh instance.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment

import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailEvent

import io.reactivex.functions.Function

import kotlin.Unit

private object ToReviewBrandTraining17 : Function<Unit, ShiftDetailEvent.ReviewBrandTraining> {
    override fun apply(it: Unit): ShiftDetailEvent.ReviewBrandTraining = ShiftDetailEvent.ReviewBrandTraining()
}
