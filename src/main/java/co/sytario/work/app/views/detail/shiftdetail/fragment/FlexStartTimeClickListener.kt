/*
 * Turns a click into a flex start time change: each click sends a ChangeFlexStartTime event,
 * carrying the option this listener was built with, into the fragment's events stream.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment

import android.view.View

import co.sytario.work.app.views.detail.shiftdetail.fragment.models.FlexStartOptionViewModel
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailEvent

private class FlexStartTimeClickListener(private val flexStartDetails: FlexStartOptionViewModel,
                                         private val fragment: ShiftDetailFragment,
                                         private val view: View,
                                         private val selectedMinutesOffset: Int?) : View.OnClickListener {
    override fun onClick(view: View) {
        // A new event is built on every click, so repeated taps emit repeated events.
        fragment.events.onNext(ShiftDetailEvent.ChangeFlexStartTime(flexStartDetails))
    }
}
