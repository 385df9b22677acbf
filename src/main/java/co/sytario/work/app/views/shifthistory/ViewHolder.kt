/*
 * Binds shift history rows. Each holder casts the ShiftHistoryItem to the subtype matching its
 * view type, so a mismatched item throws ClassCastException. The Shift and SummaryHeader holders
 * push ShiftHistoryClick values into a subject shared with their creator. Listeners are installed
 * once in init, while bind only refreshes the text and the stored shift id, so recycled holders
 * report the row they currently show.
 */
package co.sytario.work.app.views.shifthistory

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.sytario.work.app.R
import co.sytario.work.app.extensions.getDayAndMonthString
import co.sytario.work.app.services.account.Status
import co.sytario.work.app.services.adapters.getDollarString
import io.reactivex.subjects.PublishSubject

/**
 * Rows of the shift history list; ShiftHistoryAdapter picks the holder by view type.
 */
sealed class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bind(item: ShiftHistoryItem)

    class Shift(view: View, private val clicks: PublishSubject<ShiftHistoryClick>) : ViewHolder(view) {
        // Updated on every bind, so the listener set once in init reports the shift now shown;
        // while the id is null, a click sends nothing.
        private var shiftId: String? = null

        init {
            view.setOnClickListener { shiftId?.let { clicks.onNext(ShiftHistoryClick.Shift(it)) } }
        }

        override fun bind(item: ShiftHistoryItem) {
            val payment = (item as ShiftHistoryItem.ShiftPayment).paymentItem
            shiftId = item.shiftId
            itemView.findViewById<TextView>(R.id.paymentNameText).text = payment.name
            itemView.findViewById<TextView>(R.id.paymentDescriptionText).text = payment.description
            itemView.findViewById<TextView>(R.id.paymentDateText).text = payment.date.getDayAndMonthString()
            itemView.findViewById<TextView>(R.id.paymentAmountText).text = payment.earned.getDollarString()
            // The when is an expression, so it must cover every Status; adding a Status without a
            // string here fails to compile.
            itemView.findViewById<TextView>(R.id.paymentStatusText).setText(
                when (payment.status) {
                    Status.COMPLETE -> R.string.payment_status_complete
                    Status.NOSHOW -> R.string.payment_status_no_show
                    Status.CANCELLED -> R.string.payment_status_cancelled
                }
            )
        }
    }

    // Every payment is mapped to SHIFT, so referral and milestone rows are never shown.
    class Referral(view: View) : ViewHolder(view) {
        override fun bind(item: ShiftHistoryItem) {}
    }

    class Milestone(view: View) : ViewHolder(view) {
        override fun bind(item: ShiftHistoryItem) {}
    }

    class TextHeader(view: View) : ViewHolder(view) {
        override fun bind(item: ShiftHistoryItem) {
            itemView.findViewById<TextView>(R.id.monthHeaderText).text = (item as ShiftHistoryItem.TextHeader).text
        }
    }

    class PendingHeader(view: View) : ViewHolder(view) {
        override fun bind(item: ShiftHistoryItem) {}
    }

    class SummaryHeader(view: View, clicks: PublishSubject<ShiftHistoryClick>) : ViewHolder(view) {
        /**
         * headerState.activeRadioButton indexes this list, as do THIRTY_DAY, YTD and ALL_TIME, so
         * each must be 0, 1 or 2 in this order.
         */
        private val radioButtons = listOf<RadioButton>(
            view.findViewById(R.id.thirtyDayRadioButton),
            view.findViewById(R.id.ytdRadioButton),
            view.findViewById(R.id.allTimeRadioButton)
        )

        /**
         * Each button only reports its period; bind then checks the button named by headerState.
         */
        init {
            radioButtons[THIRTY_DAY].setOnClickListener { clicks.onNext(ShiftHistoryClick.ThirtyDay()) }
            radioButtons[YTD].setOnClickListener { clicks.onNext(ShiftHistoryClick.YearToDate()) }
            radioButtons[ALL_TIME].setOnClickListener { clicks.onNext(ShiftHistoryClick.AllTime()) }
            view.findViewById<View>(R.id.paychexButton).setOnClickListener { clicks.onNext(ShiftHistoryClick.PayChex()) }
        }

        override fun bind(item: ShiftHistoryItem) {
            val headerState = (item as ShiftHistoryItem.SummaryHeader).headerState
            // The amount arrives already split into dollar and cent strings.
            itemView.findViewById<TextView>(R.id.earningsDollarsText).text = headerState.cashAmountDollars
            itemView.findViewById<TextView>(R.id.earningsCentsText).text = headerState.cashAmountCents
            itemView.findViewById<TextView>(R.id.earningsDescriptorText).text = headerState.descriptorText
            radioButtons[headerState.activeRadioButton].isChecked = true
        }
    }
}
