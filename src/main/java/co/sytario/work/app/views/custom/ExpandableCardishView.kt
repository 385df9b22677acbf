/*
 * Shows a titled card whose single content view is shown or hidden by tapping the title bar. Only
 * taps emit on toggles, and they emit after the new expanded state is already applied, so
 * subscribers can read it. Calling expand and collapse from code changes the view without
 * emitting. The card starts expanded, with the toggle icon at 0 degrees when open and 180 when
 * closed.
 */
package co.sytario.work.app.views.custom

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import co.sytario.work.app.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ExpandableCardishView : LinearLayout {

    /**
     * Kept internal so outside code can only observe through toggles. As a PublishSubject, it
     * gives subscribers only the taps made after they subscribe.
     */
    internal val toggleSubject = PublishSubject.create<Any>()
    val toggles = toggleSubject as Observable<Any>

    internal var expanded = true

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setUp(attrs)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) {
        setUp(attrs)
    }

    private fun setUp(attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.expandable_cardish_view, this, true)

        //  Setup title view
        findViewById<RelativeLayout>(R.id.titlePane).setOnClickListener {
            if (expanded) collapse() else expand()
            toggleSubject.onNext(Any())
        }

        //  Setup properties

        //  Title
        val title = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        // Uses android:text from XML as the title; when the attribute is absent, the layout's own
        // title text stays.
        title.getText(0)?.let {
            setTitle(it.toString())
        }
        title.recycle()
    }

    fun setTitle(newTitle : String) {
        findViewById<TextView>(R.id.title).text = newTitle
    }

    fun setContentView(view : View) {
        // Keeps at most one child: passing the current child again does nothing, while a different
        // view replaces it.
        if (findViewById<FrameLayout>(R.id.contentPane).childCount > 0) {
            if (view != findViewById<FrameLayout>(R.id.contentPane).getChildAt(0)) {
                findViewById<FrameLayout>(R.id.contentPane).removeAllViews()
                findViewById<FrameLayout>(R.id.contentPane).addView(view)
            }
        } else {
            findViewById<FrameLayout>(R.id.contentPane).addView(view)
        }
    }

    fun expand() {
        // Guarded by expanded so that repeated calls don't restart the icon animation.
        if (!expanded) {
            findViewById<FrameLayout>(R.id.contentPane).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.toggleIcon).animate().rotation(0f).start()
            expanded = true
        }
    }

    fun collapse() {
        if (expanded) {
            findViewById<FrameLayout>(R.id.contentPane).visibility = View.GONE
            findViewById<ImageView>(R.id.toggleIcon).animate().rotation(180f).start()
            expanded = false
        }
    }

    fun isPopulated() : Boolean {
        return findViewById<FrameLayout>(R.id.contentPane).childCount > 0
    }
}
