/*
 * Value holder where date and estimatedPay may be null; minuteOffSet defaults to 0.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

import java.util.Date

data class FlexStartOptionViewModel (
    val date: Date?,
    val estimatedPay: Double?,
    val minuteOffSet: Int = 0
)
