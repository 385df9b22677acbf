/*
 * Shows a panel where the user types a reason and then either submits it or cancels, with an alert
 * banner switched on and off through showAlertView. The layout is inflated in init and wired in
 * setUpView. Button taps are passed to the optional DropShiftListener, and nothing is sent while
 * no listener is set.
 */
package co.sytario.work.app.views.custom

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import co.sytario.work.app.R
import co.sytario.work.app.extensions.afterTextChanged
import com.google.android.material.textfield.TextInputEditText
import kotlin.properties.Delegates

class DropShiftView : RelativeLayout {

    /**
     * Null until setListener or a same-module assignment sets it; taps made before then are
     * dropped by the safe calls.
     */
    internal var listener: DropShiftListener? = null

    /**
     * The callback runs on every assignment, even when the value is unchanged, so setting true
     * twice calls show twice. The initial false never runs it, so the banner starts as the layout
     * defines it.
     */
    var showAlertView: Boolean by Delegates.observable(false) { property, oldValue, newValue ->
        if (newValue) {
            findViewById<SnagAlertView>(R.id.dropAlertView).show()
        } else if (!newValue) {
            findViewById<SnagAlertView>(R.id.dropAlertView).hide()
        }
    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes)

    init {
        //  Inflate the view
        LayoutInflater.from(context).inflate(R.layout.view_drop_shift, this, true)

        //  Do any setup
        setUpView()
    }

    private fun setUpView() {
        // Clears the field before notifying, so the panel starts empty the next time it is shown.
        findViewById<ImageView>(R.id.close).setOnClickListener {
            findViewById<TextInputEditText>(R.id.reasonText).setText("")
            listener?.onCancel()
        }
        findViewById<Button>(R.id.submitReason).setOnClickListener {
            listener?.let {
                it.onSubmitReasonTap(findViewById<TextInputEditText>(R.id.reasonText).text.toString())
            }
        }
        // Re-evaluated after each edit: typing "a" enables submit and deleting it disables submit
        // again. Before the first edit, the layout's own enabled state applies.
        findViewById<TextInputEditText>(R.id.reasonText).afterTextChanged {
            findViewById<Button>(R.id.submitReason).isEnabled = it.isNotEmpty()
        }
        findViewById<SnagAlertView>(R.id.dropAlertView).let { dropView ->
            dropView.setBackgroundColor(ContextCompat.getColor(dropView.context, R.color.alertRed))
            dropView.setText(dropView.resources.getString(R.string.time_warning))
            dropView.setImageResource(R.drawable.ic_exclamation_alert)
        }
    }

    fun clearReason() {
        findViewById<TextInputEditText>(R.id.reasonText).setText("")
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }

    fun setListener(listener: DropShiftListener) {
        this.listener = listener
    }
}
