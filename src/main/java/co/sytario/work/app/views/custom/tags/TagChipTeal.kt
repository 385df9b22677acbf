/*
 * Chip view built on chip_tag_teal; any code holding a TagChipInterface can relabel it. The
 * constructor order matters: inflate first, then read the ChipTag label and assign it, since the
 * setter needs chipText in place.
 */
package co.sytario.work.app.views.custom.tags

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import co.sytario.work.app.R

class TagChipTeal : LinearLayout, TagChipInterface {
    constructor(context:Context) : this(context, null)

    constructor(context:Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context:Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.chip_tag_teal, this)

        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ChipTag, defStyle, 0)

        try {
            text = typedArray.getString(0)
        } finally {
            typedArray.recycle()
        }

    }

    /**
     * Every write, including null, reaches displayText; reading returns the raw value, not the
     * empty-string substitute.
     */
    override var text: String? = null
        set(value) {
            field = value
            displayText()
        }


    private fun displayText() {
        if (text != null) {
            findViewById<TextView>(R.id.chipText).text = text
        } else {
            findViewById<TextView>(R.id.chipText).text = ""
        }
        // A label change can alter the chip's width, so it is re-measured as well as redrawn.
        findViewById<TextView>(R.id.chipText).invalidate()
        findViewById<TextView>(R.id.chipText).requestLayout()
    }


}
