/*
 * Bottom sheet that shows a header and a grid of Selection toggles, and reports the first one
 * tapped to its target fragment. newInstance packs the header and the list into the arguments.
 * onViewCreated reads them back, picks a column count from the list size and wires up the adapter.
 * A tap delivers the Selection through the target fragment's onActivityResult with RESULT_OK, then
 * dismisses the sheet.
 */
package co.sytario.work.app.views.custom

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.sytario.work.app.R
import com.coreyhorn.mvpiframework.disposeWith
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.reactivex.disposables.CompositeDisposable

const val KEY_SELECTION = "key_selection"

class SingleSelectBottomSheet : BottomSheetDialogFragment() {

    private val adapter = SelectionAdapter()

    private val disposable = CompositeDisposable()

    init {
        // Subscribed at construction, before any view exists, so taps are handled as soon as the
        // grid is shown. With no target fragment the result is skipped, but the sheet still
        // dismisses.
        adapter.clicks()
            .subscribe {
                targetFragment?.onActivityResult(
                    targetRequestCode,
                    Activity.RESULT_OK,
                    Intent().putExtra(
                        KEY_SELECTION,
                        it
                    )
                )
                dismiss()
            }.disposeWith(disposable)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_single_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both arguments are required. Creating the sheet without newInstance makes these non-null
        // assertions throw.
        val selections = arguments?.getParcelableArrayList<Selection>(KEY_SELECTIONS)!!
        val headerText = arguments?.getString(KEY_HEADER_TEXT)!!
        val columns = getNumberOfColumns(selections.size)

        val layoutManager = GridLayoutManager(view.context, columns)

        adapter.setSelections(selections)

        view.findViewById<RecyclerView>(R.id.singleSelectRecyclerView).adapter = adapter
        view.findViewById<RecyclerView>(R.id.singleSelectRecyclerView).layoutManager =
            layoutManager
        view.findViewById<RecyclerView>(R.id.singleSelectRecyclerView)
            .addItemDecoration(GridSpacingItemDecoration(columns, 2, true))
        view.findViewById<TextView>(R.id.singleSelectHeader).text = headerText

    }

    /**
     * Rules are checked in order, so the small and large limits win before the divisibility tests.
     * 4 items give 1 column and 25 give 5. 12 give 3 because the multiple-of-3 test comes first, 8
     * give 2, and 7 give 1.
     */
    private fun getNumberOfColumns(itemCount: Int): Int {
        return when {
            itemCount <= 5 -> 1
            itemCount >= 20 -> 5
            itemCount % 3 == 0 -> 3
            itemCount % 2 == 0 -> 2
            else -> 1
        }
    }

    companion object {
        private const val KEY_SELECTIONS: String = "key_selections"
        private const val KEY_HEADER_TEXT: String = "key_header_text"

        @JvmStatic
        fun newInstance(
            headerText: String,
            selections: ArrayList<Selection>
        ): SingleSelectBottomSheet {
            val args = Bundle()
            args.putParcelableArrayList(KEY_SELECTIONS, selections)
            args.putString(KEY_HEADER_TEXT, headerText)
            val frag = SingleSelectBottomSheet()
            frag.arguments = args
            return frag
        }
    }
}
