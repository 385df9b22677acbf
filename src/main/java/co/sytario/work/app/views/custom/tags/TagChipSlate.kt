/*
 * Chip view using chip_tag_slate, with the same flow as the other variants: inflate the layout,
 * read the label from the ChipTag styleable, and route it through the text setter into chipText.
 */
package co.sytario.work.app.views.custom.tags

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import co.sytario.work.app.R

class TagChipSlate : LinearLayout, TagChipInterface {
    constructor(context:Context) : this(context, null)

    constructor(context:Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context:Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.chip_tag_slate, this)

        // defStyle is passed as the default style attribute, so a style the theme points to
        // through it can supply the label when the XML omits it.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ChipTag, defStyle, 0)

        try {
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
     * Maps null to an empty string so a cleared tag shows no stale label.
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
