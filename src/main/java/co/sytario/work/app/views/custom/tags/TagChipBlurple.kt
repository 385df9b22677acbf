/*
 * Same chip as the other tag variants but built on chip_tag_blurple: the constructor inflates that
 * layout, reads the label from the ChipTag styleable and assigns it through text, whose setter
 * pushes it into chipText.
 */
package co.sytario.work.app.views.custom.tags

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import co.sytario.work.app.R

class TagChipBlurple : LinearLayout, TagChipInterface {

    constructor(context:Context) : this(context, null)

    constructor(context:Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context:Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.chip_tag_blurple, this)

        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ChipTag, defStyle, 0)

        try {
            text = typedArray.getString(0)
        } finally {
            // Recycling in finally returns the TypedArray even if reading the label throws.
            typedArray.recycle()
        }

    }

    override var text: String? = null
        set(value) {
            field = value
            displayText()
        }

    /**
     * Null text becomes an empty string; requestLayout lets the chip re-measure for a longer or
     * shorter label.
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
