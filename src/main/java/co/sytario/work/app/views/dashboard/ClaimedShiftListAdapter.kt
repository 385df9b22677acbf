/*
 * RecyclerView adapter showing claimed shifts: each row binds one ClaimedShiftListItem through
 * ViewHolder.updateView, and a row tap reports that item's shiftId to the
 * ClaimedShiftClickListener. The list can be swapped whole with setItems or grown at the end with
 * addItems, each sending the matching change notice.
 */
package co.sytario.work.app.views.dashboard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.sytario.work.app.R
import co.sytario.work.app.views.dashboard.viewmodels.ClaimedShiftListItem

/**
 * Callers must pass items before the listener or name the listener argument; a list passed here is
 * held as is and grown in place by addItems until setItems replaces it.
 */
class ClaimedShiftListAdapter(private var items: ArrayList<ClaimedShiftListItem> = ArrayList(),
                              var itemClickListener: ClaimedShiftClickListener) :
        RecyclerView.Adapter<ClaimedShiftListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_claimed_shift, parent, false)

        return ViewHolder(view).also { holder -> holder.itemView.setOnClickListener {
            // adapterPosition is -1 (NO_POSITION) while the row is being removed or awaits layout;
            // the range check skips such taps instead of indexing out of bounds.
            if (holder.adapterPosition in 0 until items.size) {
                itemClickListener.onClaimedShiftItemClick(items[holder.adapterPosition].shiftId)
            }
        } }
    }

    override fun getItemCount(): Int = items.size

    fun setItems(newItems: List<ClaimedShiftListItem>) {
        // A fresh list holds copies of the references, so later changes to newItems do not reach
        // the adapter.
        items = ArrayList()
        items.addAll(newItems)

        notifyDataSetChanged()
    }

    fun addItems(additionalItems: List<ClaimedShiftListItem>) {
        // Taken before adding: with 5 rows and 3 new ones, rows 5 to 7 are reported inserted.
        val startIndex = itemCount
        items.addAll(additionalItems)
        notifyItemRangeInserted(startIndex, additionalItems.size)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.updateView(holder, item)
    }

    interface ClaimedShiftClickListener {
        fun onClaimedShiftItemClick(shiftId: String)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val employerText : TextView = view.findViewById(R.id.brandNameText)
        val titleText : TextView = view.findViewById(R.id.shiftNameText)
        val cityAndDistanceText : TextView = view.findViewById(R.id.cityAndDistanceText)
        val shiftTimesText : TextView = view.findViewById(R.id.shiftTimesText)
        val dayOfWeekText : TextView = view.findViewById(R.id.dayOfWeekText)
        val dayOfMonthText : TextView = view.findViewById(R.id.dayOfMonthText)
        val monthOfYearText : TextView = view.findViewById(R.id.monthOfYearText)

        fun updateView(holder: ClaimedShiftListAdapter.ViewHolder, shiftListItem: ClaimedShiftListItem) {
            this.titleText.text = shiftListItem.titleText
            this.employerText.text = shiftListItem.employerText
            // Without a distance the row shows only the location, not the formatted
            // location-with-miles string.
            if (shiftListItem.distanceText.isNotEmpty())
                this.cityAndDistanceText.text = holder.itemView.context.getString(R.string.location_n_miles, shiftListItem.locationText, shiftListItem.distanceText)
            else
                this.cityAndDistanceText.text = shiftListItem.locationText

            this.shiftTimesText.text = shiftListItem.shiftTimesText
            this.dayOfWeekText.text = shiftListItem.dayOfWeekText
            this.dayOfMonthText.text = shiftListItem.dayOfMonthText
            this.monthOfYearText.text = shiftListItem.monthOfYearText
        }
    }
}
