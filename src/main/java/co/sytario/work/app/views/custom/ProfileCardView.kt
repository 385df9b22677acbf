/*
 * Fills a card layout with a title, an optional sub text and a background. These are read from the
 * XML attributes android:title, android:text and android:background, and the title and sub text
 * can be changed later through setTitle and setText. The constructors that take a style inflate
 * the layout and then read the attributes.
 */
package co.sytario.work.app.views.custom

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import co.sytario.work.app.R

class ProfileCardView : LinearLayout {

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.profile_cardview, this, true)

        setUpView(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
        super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.profile_cardview, this, true)

        setUpView(attrs)
    }

    private fun setUpView(attrs: AttributeSet?) {
        val title = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.title))
        val titleValue = title.getText(0)

        val text = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        val textValue = text.getText(0)

        val background = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.background))
        val backgroundValue = background.getDrawable(0)

        //  Set the background resource
        findViewById<LinearLayout>(R.id.rootLayout).background = backgroundValue

        //  Set the title
        titleValue?.let {
            setTitle(it.toString())
        }

        //  Set the sub text
        textValue?.let {
            setText(it.toString())
            // Runs after setText, so an empty android:text still ends up VISIBLE rather than
            // INVISIBLE.
            findViewById<TextView>(R.id.subText).visibility = View.VISIBLE
        }

        background.recycle()
        title.recycle()
        text.recycle()
    }

    fun setTitle(newTitle : String) {
        findViewById<TextView>(R.id.title).text = newTitle
    }

    fun setText(newText : String) {
        findViewById<TextView>(R.id.subText).text = newText
        // INVISIBLE rather than GONE keeps the sub text's space in the layout when its text is
        // cleared.
        if (newText.isNotEmpty()) {
            findViewById<TextView>(R.id.subText).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.subText).visibility = View.INVISIBLE
        }
    }
}
