/*
 * Compound alert banner: each constructor inflates the alert layout directly into this
 * RelativeLayout. The setters look up the inflated text and image by id on every call. show and
 * hide flip visibility, and hide uses GONE so the banner also gives up its layout space.
 */
package co.sytario.work.app.views.custom

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import co.sytario.work.app.R

class SnagAlertView : RelativeLayout {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val inflater = LayoutInflater.from(context)
        // Attaching to this view makes it the parent of the inflated layout, so the setters' id
        // lookups find the children.
        inflater.inflate(R.layout.view_snag_alert, this, true)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.view_snag_alert, this, true)
    }

    fun setText(text: String) {
        findViewById<TextView>(R.id.alertText).text = text
    }

    fun setImageResource(imageResource: Int) {
        findViewById<ImageView>(R.id.alertImage).setImageResource(imageResource)
    }

    fun setTextColor(color: Int) {
        findViewById<TextView>(R.id.alertText).setTextColor(color)
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
