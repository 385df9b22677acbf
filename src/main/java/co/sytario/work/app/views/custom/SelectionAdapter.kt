/*
 * Shows a list of Selection items as toggle buttons in a RecyclerView and turns taps into a stream
 * of the tapped Selection. Every view holder pushes its adapter position into one shared subject.
 * clicks() checks that position against the current list and maps it to the item. setSelections
 * replaces the list, and binding copies each item's checked state and name onto its toggle.
 */
package co.sytario.work.app.views.custom

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatToggleButton
import androidx.recyclerview.widget.RecyclerView
import co.sytario.work.app.R
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class SelectionAdapter : RecyclerView.Adapter<SelectionAdapter.ViewHolder>() {

    private var selections: List<Selection> = listOf()

    private val selectionClicks: PublishSubject<Int> = PublishSubject.create()

    fun clicks(): Observable<Selection> {
        // Positions outside the list are dropped, such as the -1 a holder reports once it has no
        // position. With 3 items only 0..2 pass. The lookup uses the list that is current when the
        // tap happens.
        return selectionClicks.filter { it in 0..(selections.size - 1) }.map { selections[it] }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_selection, parent, false)
        return ViewHolder(view, selectionClicks)
    }

    override fun getItemCount(): Int {
        return selections.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val selection = selections[position]
        holder.bind(selection)
    }

    fun setSelections(selections: List<Selection>) {
        this.selections = selections
        notifyDataSetChanged()
    }

    class ViewHolder(view: View, subject: PublishSubject<Int>) : RecyclerView.ViewHolder(view) {
        private val selectionToggle = view.findViewById<AppCompatToggleButton>(R.id.selectionToggle)

        init {
            view.findViewById<AppCompatToggleButton>(R.id.selectionToggle).clicks().map { adapterPosition }.subscribe(subject)
        }

        fun bind(selection: Selection) {
            selectionToggle.isChecked = selection.isSelected
            selectionToggle.text = selection.displayName
            selectionToggle.textOn = selection.displayName
            selectionToggle.textOff = selection.displayName
        }
    }
}
