/*
 * Shows config key/value pairs in a list where each value can be edited. getItemViewType sorts
 * each row by its key or value, and onCreateViewHolder uses that type to give the key label a tap
 * action. The two URL keys open a pick list that fills the value, and rows holding "true" or
 * "false" flip on tap. Every change to a value field writes a new pair back into items at the
 * holder's current position, so items always holds the edited config.
 */
package co.sytario.work.app.views.startup.config

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.sytario.work.app.R
import co.sytario.work.app.extensions.afterTextChanged

/**
 * Just a simple adapter to show the config
 */
class ConfigAdapter(val context: Context?, var items: ArrayList<Pair<String, String>> = ArrayList()): RecyclerView.Adapter<ConfigAdapter.ViewHolder>() {
    private var DEFAULT_KEY_VALUE = 0
    private val MPI_ENDPOINT_DROPDOWN = 1
    private val WORK_WEB_ENDPOINT_DROPDOWN = 2
    private val BOOLEAN_VALUE = 3

    /**
     * Holds the key and value views of a config item
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val keyText: TextView = view.findViewById(R.id.keyText)
        val valueText: EditText = view.findViewById(R.id.valueText)

        fun updateView(keyValue: Pair<String, String>) {
            keyText.text = keyValue.first
            valueText.setText(keyValue.second)
        }
    }

    private val listOfMpiUrls = arrayOf<CharSequence>(
        "https://api.dev.example/mpi/",
        "https://api.qa.example/mpi/",
        "https://api.uat.example/mpi/",
        "https://app.example/mpi/",
        "https://00000000-0000-0000-0000-000000000000.mock.pstmn.io"
    )

    private val listOfWorkWebUrls = arrayOf<CharSequence>(
        "https://web.dev.example",
        "https://web.qa.example",
        "https://web.uat.example",
        "https://web.example/",
        "http://10.0.2.2:3001"
    )

    /**
     * Key checks run first, so a URL row stays a dropdown whatever its value. The boolean match is
     * exact and case-sensitive, so "TRUE" or "1" falls through to DEFAULT_KEY_VALUE.
     */
    override fun getItemViewType(position: Int): Int {

        if (items[position].first == "s_mpi_url") {
            return MPI_ENDPOINT_DROPDOWN
        } else if (items[position].first == "s_work_web_url") {
            return WORK_WEB_ENDPOINT_DROPDOWN
        } else {
            val currValueText = items[position].second
            if (currValueText == "true" || currValueText == "false") {
                return BOOLEAN_VALUE
            }
        }
        return DEFAULT_KEY_VALUE
    }

    /**
     * Replaces the pair in place with no notify call, because the EditText already shows the new
     * text.
     */
    private fun updateItem(position: Int, item: Pair<String, String>) {
        items[position] = item
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_config_override, parent, false)

        val holder = ViewHolder(itemView)

        // Listeners are attached once per holder rather than on each bind. RecyclerView reuses
        // holders only for rows of the same view type, so the listener still fits after recycling.
        if (viewType == MPI_ENDPOINT_DROPDOWN) {
            holder.keyText.setOnClickListener {
                val currentSettingTitle = holder.keyText.text.toString()

                showSelectableAlertDialog(currentSettingTitle, listOfMpiUrls) { item ->
                    holder.valueText.setText(listOfMpiUrls[item])
                }
            }
        } else if (viewType == WORK_WEB_ENDPOINT_DROPDOWN) {
            holder.keyText.setOnClickListener {
                val currentSettingTitle = holder.keyText.text.toString()

                showSelectableAlertDialog(currentSettingTitle, listOfWorkWebUrls) { item ->
                    holder.valueText.setText(listOfWorkWebUrls[item])
                }
            }
        } else if (viewType == BOOLEAN_VALUE) {
            holder.keyText.setOnClickListener {
                // A tap does nothing if the user typed any other text. The setText calls also fire
                // afterTextChanged, which stores the flipped value in items.
                when (holder.valueText.text.toString()) {
                    "true" -> {
                        holder.valueText.setText("false")
                    }
                    "false" -> {
                        holder.valueText.setText("true")
                    }
                }
            }
        }

        // The position is read when the edit happens, not captured here, because a recycled holder
        // moves between rows. The setText in updateView fires this too and writes back the same
        // pair.
        holder.valueText.afterTextChanged {
            updateItem(holder.adapterPosition, Pair(holder.keyText.text.toString(),holder.valueText.text.toString()))
        }

        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This runs after updateView, so the description is the key of the row just bound.
        holder.updateView(items[position])
        // Set contentDescription to be the key text
        holder.valueText.contentDescription = holder.keyText.text
    }

    /**
     * Nothing is shown when context is null. The callback gets the index of the chosen entry in
     * the array passed in.
     */
    private fun showSelectableAlertDialog(title: String, environmentSpecificValues: Array<CharSequence>, callbackMethod: (Int) -> Unit) {
        context?.let { ctx ->
            val builder = AlertDialog.Builder(ctx)
            builder.setTitle(title)
                .setItems(environmentSpecificValues) { _, which ->
                    callbackMethod(which)
                }
            builder.create().show()
        }
    }

    override fun getItemCount() = items.size
}
