/*
 * Custom LinearLayout that holds a tab header made of a text label and an icon, both inflated from
 * the account_tab layout. Callers configure it in one chained call that sets the label, icon, icon
 * spacing and a shared color state list.
 */
package co.sytario.work.app.views.custom

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.sytario.work.app.R

class AccountTabView : LinearLayout {
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context, attrs, defStyleAttr
    ) {
        // Attaching to this view makes headerText and headerIcon its children, which setProperties
        // later finds by id.
        LayoutInflater.from(getContext()).inflate(R.layout.account_tab, this, true)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        LayoutInflater.from(getContext()).inflate(R.layout.account_tab, this, true)
    }

    /**
     * title and icon are resource ids. The same ColorStateList tints both text and icon, so they
     * change color together with the view's state. Returns this for chaining.
     */
    fun setProperties(title: Int, icon: Int, iconRightPadding: Int, colors: ColorStateList): AccountTabView {
        findViewById<TextView>(R.id.headerText).setText(title)
        findViewById<ImageView>(R.id.headerIcon).setImageResource(icon)
        // Only right padding is set, which spaces the icon from its neighbor and clears any other
        // padding.
        findViewById<ImageView>(R.id.headerIcon).setPadding(0,0, iconRightPadding, 0)
        findViewById<TextView>(R.id.headerText).setTextColor(colors)
        findViewById<ImageView>(R.id.headerIcon).imageTintList = colors
        return this
    }
}
