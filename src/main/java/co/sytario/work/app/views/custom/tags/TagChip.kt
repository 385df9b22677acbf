/*
 * Custom chip view: inflates chip_tag_gray into itself, takes its starting label from the ChipTag
 * styleable, and shows it in chipText. Writing text, from the constructor or from a caller, runs
 * displayText.
 */
package co.sytario.work.app.views.custom.tags

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import co.sytario.work.app.R

class TagChip : LinearLayout, TagChipInterface {
    constructor(context:Context) : this(context, null)

    constructor(context:Context, attrs: AttributeSet?) : this(context, attrs, 0) {

    }

    constructor(context:Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.chip_tag_gray, this)


        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.ChipTag, defStyle, 0)

        try {
            // Index 0 is the first ChipTag attribute; it gives null when unset, which displayText
            // shows as an empty label.
            text = typedArray.getString(0)
        } finally {
            typedArray.recycle()
        }


    }

    /**
     * The initializer writes the backing field without calling the setter, so no chipText lookup
     * runs before inflate.
     */
    override var text: String? = null
        set(value) {
            field = value
            displayText()
        }

    fun displayText() {
        if (text != null) {
            findViewById<TextView>(R.id.chipText).text = text
        } else {
            findViewById<TextView>(R.id.chipText).text = ""
        }
        findViewById<TextView>(R.id.chipText).invalidate()
        findViewById<TextView>(R.id.chipText).requestLayout()
    }
}
