/*
 * Shows a horizontally scrolling list of filter items and hands all item storage, selection and
 * change streams to a HorizontalFilterAdapter. Each public method passes straight through to that
 * adapter, so the adapter's list is the only filter state the bar holds. A drop shadow is drawn
 * through an outline sized from the bar's current height. Saving state puts the adapter's items
 * into a Bundle, and restoring loads them back into the adapter.
 */
package co.sytario.work.app.views.availableshiftlist

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Outline
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import androidx.annotation.Px
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.sytario.work.app.R
import io.reactivex.Observable
import kotlinx.android.synthetic.main.view_horizontal_filter.view.*

class HorizontalFilterBar : LinearLayout {
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    private val adapter: HorizontalFilterAdapter = HorizontalFilterAdapter()
    private val filterItemsKey = "filterItemsKey"

    // The layout must be inflated before rcyFilterItems is used, because the synthetic property
    // looks the view up among this bar's children.
    init {
        LayoutInflater.from(context).inflate(R.layout.view_horizontal_filter, this, true)
        rcyFilterItems.adapter = adapter
        rcyFilterItems.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    }

    fun setFilterItems(filterItems: Set<FilterItem>) {
        adapter.setFilterItems(filterItems)
    }

    fun getFilterItems(): List<FilterItem> {
        return adapter.getFilterItems()
    }

    // Returns false when there are no items or none of them is selected.
    fun hasActiveFilters(): Boolean = adapter.getFilterItems().any { it.isSelected }

    fun addFilterItem(filterItem: FilterItem) = adapter.addFilterItem(filterItem)

    fun filterChanges(): Observable<List<FilterItem>> = adapter.filterChanges()

    fun multiChoiceSelections(): Observable<FilterItem> = adapter.multiChoiceSelections()

    // Uses the height at the time of the call, so before layout the height is 0 and no shadow area
    // is set.
    fun shouldShowDropShadow(show: Boolean = true) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // For example, show = true with a height of 48 px gives an outline rectangle of (0, 0,
            // width, 48).
            outlineProvider = OutlineProvider(if (show) height else 0)
        }
    }

    inner class OutlineProvider(@Px val bottom: Int = 0) :
        ViewOutlineProvider() {
        @RequiresApi(Build.VERSION_CODES.M)
        override fun getOutline(view: View, outline: Outline) {
            outline.setRect(0, 0, view.width, bottom)
        }
    }

    // Only the filter items are saved; the superclass state is dropped.
    override fun onSaveInstanceState(): Parcelable = super.onSaveInstanceState().run {
        Bundle().apply {
            // The cast needs the adapter to return an ArrayList at runtime.
            putParcelableArrayList(
                filterItemsKey,
                adapter.getFilterItems() as ArrayList<out Parcelable>
            )
        }
    }


    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            val filterItems = state.getParcelableArrayList<FilterItem>(filterItemsKey) ?: arrayListOf()
            // Turning the list into a set drops duplicate items, judged by FilterItem equality.
            adapter.setFilterItems(filterItems.toMutableSet())
            // Receives null because the Bundle was not made by the superclass.
            super.onRestoreInstanceState(null)
        } else {
            super.onRestoreInstanceState(state)
        }
    }
}
