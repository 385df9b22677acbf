/*
 * Shows a list of groups in a RecyclerView, with each row holding a rounded image loaded by
 * Picasso and a name. Callers replace the whole list through setItems, which triggers a full
 * rebind. onCreateViewHolder inflates the single row layout, and onBindViewHolder passes the
 * GroupItem at that position to the holder's bind. getItemViewType is not overridden, so every row
 * asks for view type 0.
 */
package co.sytario.work.app.views.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.sytario.work.app.R
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

class GroupDisplayAdapter : RecyclerView.Adapter<GroupDisplayAdapter.ViewHolder>() {
    /**
     * Starts empty, so the item count is zero until setItems is called.
     */
    private var groupItems: List<GroupItem> = listOf()

    /**
     * Matches the 0 that RecyclerView's default getItemViewType returns, so this branch handles
     * every row.
     */
    private var VIEW_TYPE_DEFAULT = 0

    fun setItems(items: List<GroupItem>) {
        groupItems = items
        // There is no diffing, so every visible row rebinds even when only some items changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            VIEW_TYPE_DEFAULT -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_group_item, parent, false)
                ViewHolder.Default(view)
            }
            else -> throw Exception("Invalid view type")
        }
    }

    override fun getItemCount(): Int = groupItems.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = groupItems[position]
        holder.bind(item)
    }

    sealed class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(item: GroupItem)

        class Default(view: View) : ViewHolder(view) {
            private val circleStrokeColor = ContextCompat.getColor(view.context, R.color.loginInputNormal)
            // Built once per holder and reused on each bind. It rounds the corners with a 31dp
            // radius, and the border width is zero, so the stroke color is never drawn.
            private val circleTransform: Transformation = RoundedTransformationBuilder()
                .borderColor(circleStrokeColor)
                .oval(false)
                .cornerRadiusDp(31f)
                .borderWidthDp(0f)
                .build()

            override fun bind(item: GroupItem) {
                // Picasso rejects an empty path, so an empty URL sets the placeholder directly,
                // after cancelling a load still pending for this recycled row.
                if (item.imageUrl.isNotEmpty()) {
                    Picasso.with(this.itemView.context)
                        .load(item.imageUrl)
                        .placeholder(R.drawable.ic_avatar_placeholder_large)
                        .transform(circleTransform)
                        .fit()
                        .into(view.findViewById<ImageView>(R.id.groupImage))
                } else {
                    Picasso.with(this.itemView.context).cancelRequest(view.findViewById<ImageView>(R.id.groupImage))
                    view.findViewById<ImageView>(R.id.groupImage).setImageDrawable(this.itemView.context.getDrawable(R.drawable.ic_avatar_placeholder_large))
                }

                // The name is set on every bind, so a recycled row never keeps the previous item's
                // text.
                view.findViewById<TextView>(R.id.groupName).apply {
                    text = item.displayName
                }
            }

        }
    }
}
