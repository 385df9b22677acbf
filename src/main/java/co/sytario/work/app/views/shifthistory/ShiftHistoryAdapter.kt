/*
 * Adapter for a sectioned payment history list whose position 0 is always a summary header bound
 * from headerState, followed by the rows in items. setItems and addItems keep the raw payments in
 * sourceItems and rebuild items through buildCollection: an optional pending header, the pending
 * payments, then settled shift payments under month-year headers. setShiftHistoryItems sets rows
 * directly without touching sourceItems. Clicks from shift and summary holders go into one shared
 * subject exposed as an Observable.
 */
package co.sytario.work.app.views.shifthistory

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.sytario.work.app.R
import co.sytario.work.app.extensions.getShortMonthString
import co.sytario.work.app.extensions.getYearString
import co.sytario.work.app.services.account.PaymentType
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

const val THIRTY_DAY = 0
const val YTD = 1
const val ALL_TIME = 2

class ShiftHistoryAdapter : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Display rows without the summary header; the LinkedHashSet keeps insertion order and drops a
     * row equal to one already present.
     */
    private var items: LinkedHashSet<ShiftHistoryItem> = linkedSetOf()
    /**
     * Raw payments that items is rebuilt from; kept mutable so addItems can append to it.
     */
    private var sourceItems: MutableList<PaymentItem> = mutableListOf()
    private var headerState: ShiftHistoryHeaderState = ShiftHistoryHeaderState("", "", "", 0)

    /**
     * Passed to the Shift and SummaryHeader holders; as a PublishSubject it gives subscribers only
     * clicks emitted after they subscribe.
     */
    private val historyClicks = PublishSubject.create<ShiftHistoryClick>()

    /**
     * Offset between adapter positions and items indices: position 1 reads items[0].
     */
    private val HEADER_COUNT = 1

    /**
     * View type ids; each must have a branch in both onCreateViewHolder and getItemViewType.
     */
    private val SHIFT = 0
    private val REFERRAL = 1
    private val MILESTONE_BONUS = 2
    private val PENDING_HEADER = 3
    private val TEXT_HEADER = 4
    private val SUMMARY_HEADER = 5

    /**
     * Any id without a branch here throws, so new row kinds need a layout mapping.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            SHIFT -> ViewHolder.Shift(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_payment_shift,
                    parent,
                    false
                ),
                historyClicks
            )
            REFERRAL -> ViewHolder.Referral(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_payment_shift,
                    parent,
                    false
                )
            )
            MILESTONE_BONUS -> ViewHolder.Milestone(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_payment_milestone,
                    parent,
                    false
                )
            )
            TEXT_HEADER -> ViewHolder.TextHeader(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_monthly_header,
                    parent,
                    false
                )
            )
            PENDING_HEADER -> ViewHolder.PendingHeader(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.cell_pending_header,
                    parent,
                    false
                )
            )
            SUMMARY_HEADER -> ViewHolder.SummaryHeader(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.shift_history_header,
                    parent,
                    false
                ),
                historyClicks
            )
            else -> throw Exception("Invalid view type")
        }
    }

    /**
     * Counts the summary header too, so an empty history still shows one row.
     */
    override fun getItemCount(): Int =
        items.size + HEADER_COUNT

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when {
            position == 0 -> {
                holder.bind(ShiftHistoryItem.SummaryHeader(headerState))
            }
            else -> {
                // The set has no index, so it is copied to a list to read the row.
                val item = items.toList()[position - HEADER_COUNT]
                holder.bind(item)
            }
        }
    }

    /**
     * Any other ShiftHistoryItem subtype in items, a SummaryHeader included, throws here.
     */
    override fun getItemViewType(position: Int): Int =
        when {
            position == 0 -> SUMMARY_HEADER
            else -> items.toList()[position - HEADER_COUNT].let {
                when (it) {
                    is ShiftHistoryItem.ShiftPayment -> SHIFT
                    is ShiftHistoryItem.ReferralPayment -> REFERRAL
                    is ShiftHistoryItem.MilestonePayment -> MILESTONE_BONUS
                    is ShiftHistoryItem.TextHeader -> TEXT_HEADER
                    is ShiftHistoryItem.PendingHeader -> PENDING_HEADER
                    else -> throw Exception("Invalid View Type")
                }
            }
        }

    fun setItems(paymentItems: List<PaymentItem>) {
        // List equality compares elements, so resending equal payments skips the rebuild and
        // redraw.
        if (paymentItems == sourceItems) return
        // Copies into a new list so later appends leave the caller's list alone.
        this.sourceItems = paymentItems.toMutableList()
        this.items =  buildCollection(this.sourceItems)
        notifyDataSetChanged()
    }

    /**
     * sourceItems stays as it was, so a later addItems rebuilds from it and drops these rows.
     */
    fun setShiftHistoryItems(shiftHistoryItems: List<ShiftHistoryItem>) {
        this.items = shiftHistoryItems.toCollection(linkedSetOf())
        notifyDataSetChanged()
    }

    fun getItems() = this.items.toList()

    /**
     * Appends in place and rebuilds every row, so ordering and headers stay correct across pages.
     */
    fun addItems(paymentItems: List<PaymentItem>) {
        this.sourceItems.apply {
            addAll(paymentItems)
        }.run {
            this@ShiftHistoryAdapter.sourceItems = this
            this@ShiftHistoryAdapter.items =  buildCollection(this)
            notifyDataSetChanged()
        }
    }

    /**
     * Redraws only when the new state is not equal to the current one.
     */
    fun setHeaderState(headerState: ShiftHistoryHeaderState) {
        if (headerState != this.headerState) {
            this.headerState = headerState
            notifyDataSetChanged()
        }
    }

    fun historyClicks(): Observable<ShiftHistoryClick> = historyClicks

    private fun buildCollection(sourceItems: List<PaymentItem>): LinkedHashSet<ShiftHistoryItem> {
        // Uses PaymentItem.compareTo: pending payments newest first, then settled ones newest
        // first, so each month's payments sit together.
        val sortedItems = sourceItems.sorted()
        val collection = linkedSetOf<ShiftHistoryItem>()
        // Holds the month header added most recently, so a run of payments in the same month gets
        // only one header.
        var lastHeader = ""

        // Added before any payment row, matching the sort that puts pending payments first.
        if (sourceItems.filter { it.pending }.isNotEmpty()) {
            collection.add(ShiftHistoryItem.PendingHeader())
        }

        sortedItems.forEach {  payment ->
            if (payment.pending) {
                collection.add(ShiftHistoryItem.ShiftPayment(payment.id, payment))
                return@forEach
            }

            // Only SHIFT payments are kept once settled, so referral and milestone rows can reach
            // the list only through setShiftHistoryItems.
            when (payment.type) {
                PaymentType.SHIFT -> {
                    val header = "${payment.date.getShortMonthString()} ${payment.date.getYearString()}"

                    // A header is added at each month change: settled payments from two months
                    // give header, payments, header, payments.
                    if (header != lastHeader) {
                        collection.add(ShiftHistoryItem.TextHeader(header))
                        lastHeader = header
                    }

                    collection.add(ShiftHistoryItem.ShiftPayment(payment.id, payment))
                }
            }
        }

        return collection
    }
}
