/*
 * Renders available shifts as list rows, each showing a logo, names, distance, date, times, wages,
 * tag chips and an optional "filled by" line. The backing list is replaced by setItems, which
 * redraws every row, or extended by addItems, which inserts only the new range. A private-only
 * flag decides whether the per-hour text or the rate label shows, and every row is rebound when
 * that flag changes. Row clicks are looked up against the current list and passed to the listener
 * as the item's shiftId.
 */
package co.sytario.work.app.views.availableshiftlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.sytario.work.app.R
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftListItem
import co.sytario.work.app.views.custom.tags.TagChip
import co.sytario.work.app.views.custom.tags.TagChipBlurple
import co.sytario.work.app.views.custom.tags.TagChipPink
import co.sytario.work.app.views.custom.tags.TagChipSlate
import co.sytario.work.app.views.custom.tags.TagChipTeal
import co.sytario.work.app.views.shared.ShiftTagType
import com.google.android.material.chip.ChipGroup
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import kotlin.properties.Delegates

class AvailableShiftListAdapter(
    private var items:ArrayList<AvailableShiftListItem> = arrayListOf(),
    var itemClickListener: AvailableShiftClickListener,
    private val showTopBorder: Boolean
) :
    RecyclerView.Adapter<AvailableShiftListAdapter.ViewHolder>() {

    /**
     * The observer redraws only when the value actually changes, so calling updatePrivateOnly
     * again with the same value costs nothing.
     */
    private var isPrivateOnly: Boolean by Delegates.observable(false) { _, old, new ->
        if (old != new) {
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // The border colour is resolved once for each new holder and passed in with a 2dp width
        // for the logo transformation.
        val color = ContextCompat.getColor(parent.context, R.color.loginInputNormal)

        val holder = inflater.inflate(R.layout.item_available_shift_list, parent, false).let {
            ViewHolder(it, color, 2f)
        }
        holder.itemView.setOnClickListener {
            // The position is read when the click happens, not when the row is bound, so a moved
            // row still maps to its own item. The range check drops NO_POSITION (-1) and any index
            // past a list that has since shrunk.
            holder.adapterPosition.let { position ->
                if (position >= 0 && position < items.size) {
                    itemClickListener.onAvailableShiftItemClick(items[position].shiftId)
                }
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun updatePrivateOnly(isPrivateOnly: Boolean) {
        this.isPrivateOnly = isPrivateOnly
    }

    /**
     * A new list is built, so a list handed out earlier by getItems keeps its old contents and the
     * caller's list is not shared.
     */
    fun setItems(newItems: List<AvailableShiftListItem>) {
        this.items = ArrayList()
        this.items.addAll(newItems)
        notifyDataSetChanged()
    }

    fun addItems(additionalItems: List<AvailableShiftListItem>) {
        // The start index is taken before appending: with 20 rows and 10 new items this notifies
        // an insert at 20 of size 10.
        val startIndex = itemCount
        this.items.addAll(additionalItems)
        notifyItemRangeInserted(startIndex, additionalItems.size)
    }

    /**
     * Returns the live backing list, so later addItems calls change what the caller holds.
     */
    fun getItems(): List<AvailableShiftListItem> {
        return items
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.updateView(items[position], showTopBorder, isPrivateOnly)
    }

    class ViewHolder(
        view: View,
        strokeColor: Int,
        strokeWidthDp: Float
    ) : RecyclerView.ViewHolder(view) {
        private val logoImage: ImageView = view.findViewById(R.id.logoImage)
        private val shiftNameText: TextView = view.findViewById(R.id.shiftNameText)
        private val brandNameText: TextView = view.findViewById(R.id.brandNameText)
        private val distanceText: TextView = view.findViewById(R.id.distanceText)
        private val dateText: TextView = view.findViewById(R.id.dateText)
        private val shiftTimesText: TextView = view.findViewById(R.id.shiftTimesText)
        private val totalWageText: TextView = view.findViewById(R.id.totalWageText)
        private val hourlyRateText: TextView = view.findViewById(R.id.hourlyRateText)
        private val payPerHourText: TextView = view.findViewById(R.id.hourlyWageText)
        private val tagChipGroup: ChipGroup = view.findViewById(R.id.tagChipGroup)
        private val filledByText: TextView = view.findViewById(R.id.filledByText)

        /**
         * One transformation per holder is reused for every logo this row loads.
         */
        private val circleTransform: Transformation =
            RoundedTransformationBuilder().borderColor(strokeColor).oval(false).cornerRadiusDp(31f)
                .borderWidthDp(strokeWidthDp).build()

        fun updateView(
            shiftListItem: AvailableShiftListItem,
            showTopBorder: Boolean,
            isPrivateOnly: Boolean
        ) {
            val url = shiftListItem.logoUrl
            // A null or empty URL shows the placeholder instead of starting a Picasso load.
            if (url.isNullOrEmpty()) {
                logoImage.setImageDrawable(
                    itemView.context.getDrawable(
                        R.drawable.ic_placeholder_large_brand_logo
                    )
                )
            } else {
                Picasso.with(itemView.context)
                    .load(shiftListItem.logoUrl)
                    .transform(circleTransform)
                    .fit()
                    .into(logoImage)
            }

            itemView.findViewById<View>(R.id.periwinkleBorder).visibility =
                if (showTopBorder) View.VISIBLE else View.GONE
            shiftNameText.text = shiftListItem.shiftName
            brandNameText.text = shiftListItem.brandName
            // A shift without a distance shows no distance text.
            distanceText.text = shiftListItem.distanceText?.let { itemView.context.getString(R.string.approx_miles_away, it) } ?: ""

            dateText.text = shiftListItem.dateText
            shiftTimesText.text = shiftListItem.shiftTimesText
            totalWageText.text = shiftListItem.totalWage
            // In private-only mode the per-hour wage is removed and the rate label shown.
            // Otherwise the label is INVISIBLE, so it still keeps its space in the layout.
            payPerHourText.text = itemView.context.getString(R.string.per_hour, shiftListItem.hourlyWage)
            payPerHourText.visibility = if (isPrivateOnly) View.GONE else View.VISIBLE
            hourlyRateText.visibility = if (isPrivateOnly) View.VISIBLE else View.INVISIBLE

            // Holders are recycled, so the chips left by the previous item must be cleared before
            // new ones are added.
            tagChipGroup.removeAllViews()
            // apply returns the non-null list, so the run branch below only hides the group when
            // takeIf gives null, meaning there are no tags.
            shiftListItem.tags.takeIf { it.isNotEmpty() }?.apply {
                tagChipGroup.visibility = View.VISIBLE
                val chips = map {
                    // The tag type picks the chip colour, and any other type falls back to a plain
                    // TagChip.
                    when (it.type) {
                        ShiftTagType.GROUP -> TagChipBlurple(tagChipGroup.context)
                        ShiftTagType.FILLED -> TagChipSlate(tagChipGroup.context)
                        ShiftTagType.GREAT_FIRST_SHIFT -> TagChipPink(tagChipGroup.context)
                        ShiftTagType.FLEX_SHIFT -> TagChipTeal(tagChipGroup.context)
                        else -> TagChip(tagChipGroup.context)
                    }.apply {
                        text = it.value
                    }
                }

                chips.forEach {
                    tagChipGroup.addView(it)
                }
            } ?: run {
                tagChipGroup.visibility = View.GONE
            }

            // The line needs both a claimer name and at least one FILLED tag. In every other case
            // it is hidden, so a recycled row never keeps an old name on screen.
            if(shiftListItem.otherWorkerClaimedName != null && shiftListItem.tags.any { it.type == ShiftTagType.FILLED }){
                filledByText.text =
                    itemView.context.getString(R.string.filledBy, shiftListItem.otherWorkerClaimedName)
                filledByText.visibility = View.VISIBLE
            }else{
                filledByText.visibility = View.GONE
            }

        }
    }

    interface AvailableShiftClickListener {
        fun onAvailableShiftItemClick(shiftId: String)
    }

}
