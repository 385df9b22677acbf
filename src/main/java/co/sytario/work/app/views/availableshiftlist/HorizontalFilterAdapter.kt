/*
 * Feeds a RecyclerView a row of filter chips, choosing a single-select or multi-select layout for
 * each item from isMultiSelect. Holders report taps as adapter positions. A single-select tap
 * toggles the item in place, keeps the two availability filters mutually exclusive, redraws every
 * row and pushes the whole list to filterChanges. A multi-select tap only pushes the tapped item
 * to multiChoiceSelections. Both streams are PublishSubjects, so a subscriber sees only taps made
 * after it subscribes.
 */
package co.sytario.work.app.views.availableshiftlist

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.sytario.work.app.R
import co.sytario.work.app.services.Services
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class HorizontalFilterAdapter: RecyclerView.Adapter<HorizontalFilterAdapter.ViewHolder>() {

    /**
     * The backing list: getFilterItems returns this same object and filterChanges emits it, so
     * later toggles show up in lists already handed out.
     */
    private var filterItems: MutableList<FilterItem> = mutableListOf()
    private val filterChanges = PublishSubject.create<List<FilterItem>>()
    private val multiChoiceSelections = PublishSubject.create<FilterItem>()

    init {
        // Stable ids come from getItemId, which hashes each item's type, so row identity across
        // redraws follows the type string.
        setHasStableIds(true)
    }

    /**
     * Base holder that loads the shared drawables, colors and elevation once per created view;
     * subclasses only choose which of them to apply in bind.
     */
    sealed class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {

        protected val unselectedBackground: Drawable?
        protected val selectedBackground: Drawable?
        protected val unselectedForeground: Drawable?
        protected val selectedForeground: Drawable?
        protected val unselectedTextColor: Int
        protected val selectedTextColor: Int
        protected val elevationInPx: Float

        /**
         * Holder for single-select chips; a click passes the current adapterPosition, which is
         * NO_POSITION (-1) for a detached holder, and singleChoiceClickListener filters that out.
         */
        class FilterViewHolder(view: View, clickListener: (Int) -> Unit): ViewHolder(view) {
            init {
                view.setOnClickListener {
                    clickListener(adapterPosition)
                }
            }

            override fun bind(filterItem: FilterItem) {
                view.findViewById<TextView>(R.id.filterTextView).text = filterItem.displayValue

                val textColor = if (filterItem.isSelected) {
                    selectedTextColor
                } else {
                    unselectedTextColor
                }

                view.findViewById<TextView>(R.id.filterTextView).setTextColor(textColor)

                val frameLayout = view.findViewById<FrameLayout>(R.id.filterFrameLayout)

                // FrameLayout supports foreground on every API level, so this branch needs no
                // version check, unlike the LinearLayout in MultiSelectViewHolder.
                if (filterItem.isSelected) {
                    frameLayout.elevation = elevationInPx
                    frameLayout.background = selectedBackground
                    frameLayout.foreground = selectedForeground
                } else {
                    frameLayout.elevation = 0F
                    frameLayout.background = unselectedBackground
                    frameLayout.foreground = unselectedForeground
                }
            }
        }

        /**
         * Holder for multi-select chips, whose layout also has a drop arrow tinted to match the
         * selection state.
         */
        class MultiSelectViewHolder(view: View, multiSelectListener: (Int) -> Unit): ViewHolder(view) {
            init {
                view.setOnClickListener {
                    multiSelectListener(adapterPosition)
                }
            }

            override fun bind(filterItem: FilterItem) {
                view.findViewById<TextView>(R.id.filterTextView).text = filterItem.displayValue

                val textColor = if (filterItem.isSelected) {
                    selectedTextColor
                } else {
                    unselectedTextColor
                }

                view.findViewById<TextView>(R.id.filterTextView).setTextColor(textColor)

                val linearLayout = view.findViewById<LinearLayout>(R.id.filterLayout)

                if (filterItem.isSelected) {
                    linearLayout.elevation = elevationInPx
                    linearLayout.background = selectedBackground
                    // View.setForeground exists only from API 23 (M), so older devices show the
                    // background alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) linearLayout.foreground = selectedForeground
                    // The arrow is opaque white on the selected background and opaque black when
                    // unselected.
                    linearLayout.findViewById<ImageView>(R.id.filterDropArrow)
                            .setColorFilter(Color.argb(255, 255, 255, 255))
                } else {
                    linearLayout.elevation = 0F
                    linearLayout.background = unselectedBackground
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) linearLayout.foreground = unselectedForeground
                    linearLayout.findViewById<ImageView>(R.id.filterDropArrow)
                            .setColorFilter(Color.argb(255, 0, 0, 0))
                }
            }
        }

        init {
            unselectedBackground = ContextCompat.getDrawable(itemView.context,
                R.drawable.view_horizontal_filter_item)
            unselectedForeground = ContextCompat.getDrawable(itemView.context,
                R.drawable.btn_rounded_secondary_ripple)
            selectedBackground = ContextCompat.getDrawable(itemView.context,
                R.drawable.btn_rounded_solid)
            selectedForeground = ContextCompat.getDrawable(itemView.context,
                R.drawable.btn_rounded_primary_ripple)
            unselectedTextColor = ContextCompat.getColor(itemView.context,
                R.color.gray70)
            selectedTextColor = ContextCompat.getColor(itemView.context,
                R.color.white)
            // Converts 4dp to pixels for the current screen, for example 8px at density 2.0.
            elevationInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                SELECTED_FILTER_ELEVATION, itemView.context.resources.displayMetrics)
        }

        abstract fun bind(filterItem: FilterItem)

        companion object {
            const val SELECTED_FILTER_ELEVATION = 4F
        }
    }

    enum class ViewTypes {
        SingleSelect,
        MultiSelect
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Reads the ordinals produced by getItemViewType; any value other than MultiSelect gets
        // the single-select layout.
        return if (viewType == ViewTypes.MultiSelect.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_horizontal_filter_multi,
                    parent, false)
            ViewHolder.MultiSelectViewHolder(view, this::multiChoiceClickListener)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_horizontal_filter_text,
                    parent, false)
            ViewHolder.FilterViewHolder(view, this::singleChoiceClickListener)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(filterItems[position])
    }

    override fun getItemCount(): Int = filterItems.count()

    /**
     * Enum ordinals give SingleSelect 0 and MultiSelect 1, and onCreateViewHolder decodes these
     * same ordinals.
     */
    override fun getItemViewType(position: Int): Int {
        return if (filterItems[position].isMultiSelect) {
            ViewTypes.MultiSelect.ordinal
        } else {
            ViewTypes.SingleSelect.ordinal
        }
    }

    override fun getItemId(position: Int): Long {
        // The id depends only on type; displayValue and isSelected do not change it.
        return filterItems[position].type.hashCode().toLong()
    }

    private fun singleChoiceClickListener(position: Int) {

        // A tap with no items or with NO_POSITION changes nothing and only redraws the rows.
        if (filterItems.count() > 0 && position >= 0) {
            val item = filterItems[position]
            // Mutates the item inside filterItems directly; no copy or replacement is made.
            item.toggleSelected()

            // "Include filled" and "match availability" exclude each other
            when (item.type) {
                INCLUDE_FILLED -> {
                    if (item.isSelected) {
                        // eventHandler is nullable; when it is unset, the analytics call is
                        // skipped.
                        Services.eventHandler?.logEvent("Avail_Filled_Enable")
                        filterItems.find { it.type == MATCH_AVAILABILITY }?.isSelected = false
                    } else {
                        Services.eventHandler?.logEvent("Avail_Filled_Disable")
                    }
                }
                MATCH_AVAILABILITY -> {
                    if (item.isSelected) {
                        Services.eventHandler?.logEvent("Avail_Match_Enable")
                        filterItems.find { it.type == INCLUDE_FILLED }?.isSelected = false
                    } else {
                        Services.eventHandler?.logEvent("Avail_Match_Disable")
                    }
                }
            }

            // Every row is redrawn because the exclusivity rule can change a row other than the
            // tapped one; then the full list is emitted.
            refreshFilterItems()
            filterChanges.onNext(filterItems)
        } else {
            notifyDataSetChanged()
        }
    }

    private fun multiChoiceClickListener(position: Int) {
        // Multi-select clicks do not change selection here; the caller decides what to do with the
        // emitted item. A holder without a position (NO_POSITION, -1) emits nothing.
        if (position >= 0) {
            multiChoiceSelections.onNext(filterItems[position])
        }
    }

    fun getFilterItems(): List<FilterItem> {
        return filterItems
    }

    fun setFilterItems(filterItems: Set<FilterItem>) {
        // Copies the set into a new list in the set's iteration order; the incoming set itself is
        // not kept.
        this.filterItems = filterItems.toMutableList()
        notifyDataSetChanged()
    }

    fun addFilterItem(filterItem: FilterItem) {
        // contains uses data-class equality over all four fields, so an item that differs only in
        // isSelected counts as new and is appended at the end.
        if (!filterItems.contains(filterItem)) {
            filterItems.add(filterItem)
            refreshFilterItems()
            notifyDataSetChanged()
        }
    }

    /**
     * Exposes the subjects as plain Observables so callers can subscribe but cannot emit.
     */
    fun filterChanges(): Observable<List<FilterItem>> = filterChanges

    fun multiChoiceSelections(): Observable<FilterItem> = multiChoiceSelections

    // Only refreshes the views; the order of the items is left as it is
    private fun refreshFilterItems() {
        notifyDataSetChanged()
    }

}
