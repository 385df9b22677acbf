/*
 * Chip view built on chip_tag_pink that exposes its label through TagChipInterface.text.
 * Construction inflates the layout first, then sets text from the ChipTag attributes, because the
 * setter looks up chipText at once.
 */
package co.sytario.work.app.views.custom.tags

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import co.sytario.work.app.R

class TagChipPink : LinearLayout, TagChipInterface {
    constructor(context:Context) : this(context, null)

    constructor(context:Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context:Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.chip_tag_pink, this)

        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ChipTag, defStyle, 0)

        try {
            // getString yields null when no source supplies the attribute, leaving the label
            // empty.
            text = typedArray.getString(0)
        } finally {
            typedArray.recycle()
        }

    }

    override var text: String? = null
        set(value) {
            field = value
            displayText()
        }

    /**
     * Runs on every text write; invalidate and requestLayout ask for a redraw and a new measure so
     * the chip fits the label.
     */
    private fun displayText() {
        if (text != null) {
            findViewById<TextView>(R.id.chipText).text = text
        } else {
            findViewById<TextView>(R.id.chipText).text = ""
        }
        findViewById<TextView>(R.id.chipText).invalidate()
        findViewById<TextView>(R.id.chipText).requestLayout()
    }
}
