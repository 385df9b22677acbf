/*
 * In-layout dialog: a RelativeLayout that inflates a dialog layout with a content pane, a button
 * row and a background, and is shown or hidden by visibility. Callers put content in the pane with
 * setContentView and add an action button with setAction, which also sets the listener. While the
 * dialog is attached to a window, taps on the cancel button or the background call the listener's
 * onCanceled, and the action button calls onActionTaken. Attach-time subscriptions live in
 * disposables and are cleared on detach. The action button's subscription lives in
 * buttonDisposable and is replaced on each setAction.
 */
package co.sytario.work.app.views.custom

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import co.sytario.work.app.R
import com.coreyhorn.mvpiframework.disposeWith
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.disposables.CompositeDisposable

/**
 * SnagWorkDialog is a reusable component for showing off information to the user
 */
class SnagWorkDialog : RelativeLayout {

    private var button: Button? = null
    private var dialogListener: SnagWorkDialogListener? = null
    private lateinit var disposables: CompositeDisposable
    private lateinit var buttonDisposable: CompositeDisposable

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.dialog_snag_work, this, true)
        buttonDisposable = CompositeDisposable()
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.dialog_snag_work, this, true)
        buttonDisposable = CompositeDisposable()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Until setAction supplies a listener, these taps are ignored by the safe call.
        disposables = CompositeDisposable()

        findViewById<Button>(R.id.cancel)
            .clicks()
            .subscribe { dialogListener?.onCanceled() }.disposeWith(disposables)

        findViewById<FrameLayout>(R.id.dialogBackground)
            .clicks()
            .subscribe { dialogListener?.onCanceled() }.disposeWith(disposables)
    }

    override fun onDetachedFromWindow() {
        disposables.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Does nothing until setAction has created the button.
     */
    fun enableAction(isEnabled: Boolean) {
        button?.isEnabled = isEnabled
    }

    fun setAction(text: String, isDestructive: Boolean = false, listener: SnagWorkDialogListener) {
        dialogListener = listener

        // setAction appends its button last. If the row holds more than one child, its last child
        // is the earlier action button and is removed, so repeated calls don't stack buttons.
        if (findViewById<LinearLayout>(R.id.buttons).childCount > 1) {
            findViewById<LinearLayout>(R.id.buttons)
                .removeViewAt(findViewById<LinearLayout>(R.id.buttons).childCount - 1)
        }

        buttonDisposable.clear()
        buttonDisposable = CompositeDisposable()

        button = when {
            isDestructive -> Button(context, null, 0, R.style.Button_Destructive)
            else -> Button(context, null, 0, R.style.Button_Action)
        }

        button?.run {
            this.text = text
            contentDescription = "Take Action"
            elevation = 0f
            clicks()
                .subscribe { dialogListener!!.onActionTaken() }.disposeWith(buttonDisposable)

            this@SnagWorkDialog.findViewById<LinearLayout>(R.id.buttons)
                .addView(this)

            // 30dp horizontal padding, keeping the button's vertical padding
            val horizontalPadding = (30 * resources.displayMetrics.density + 0.5f).toInt()
            setPadding(horizontalPadding, paddingTop, horizontalPadding, paddingBottom)
        }
    }

    fun setContentView(resource: Int) {
        findViewById<FrameLayout>(R.id.contentPane).removeAllViews()
        // With the pane as root, the inflated layout is attached to it after the old content was
        // cleared.
        LayoutInflater.from(context)
            .inflate(resource, findViewById<FrameLayout>(R.id.contentPane))
    }

    fun setContentView(view: View) {
        findViewById<FrameLayout>(R.id.contentPane).removeAllViews()
        findViewById<FrameLayout>(R.id.contentPane).addView(view)
    }

    fun show() {
        visibility = View.VISIBLE
    }

    fun hide() {
        visibility = View.GONE
    }
}
