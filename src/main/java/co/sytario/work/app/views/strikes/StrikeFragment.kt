/*
 * Shows one strike to the user: a sentence with the strike count, date and brand, the quoted
 * reason, and buttons to contact or acknowledge. The strike comes in as a parcelable argument in
 * onCreate, which also sends a LoadStrike event. Button clicks become StrikeEvents on the events
 * stream, and the presenter answers with StrikeState values that renderState turns into a retry
 * snackbar, navigation or the network alert. When a strike finishes, or the contact web page
 * returns, StrikeTransitionCoordinator is told the strike was responded to. Strings and colors
 * come from the Resources helper, which is built in onViewCreated and must exist before any text
 * is styled or state is rendered.
 */
package co.sytario.work.app.views.strikes

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders

import co.sytario.work.app.R
import co.sytario.work.app.extensions.getDayMonthDayAndYearString
import co.sytario.work.app.services.coordinators.StrikeTransitionCoordinator
import co.sytario.work.app.services.coordinators.global.Strike
import co.sytario.work.app.views.custom.SnagAlertView
import co.sytario.work.app.views.webview.WebViewActivity

import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.views.MVIFragment
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.view.clicks

/**
 * Bundle key that newInstance writes the strike under and onCreate reads it back from.
 */
private const val STRIKE_KEY = "strikeId"

class StrikeFragment : MVIFragment<StrikeEvent, StrikeResult, StrikeState>() {

    companion object {
        /**
         * Use this instead of the constructor: the strike travels in the arguments bundle, so the
         * framework can recreate the fragment with it.
         */
        fun newInstance(strike: Strike): StrikeFragment {
            val bundle = Bundle()
            bundle.putParcelable(STRIKE_KEY, strike)
            val fragment = StrikeFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override var lifecycleOwner: LifecycleOwner = this
    /**
     * Assigned in onCreate from the arguments. onViewCreated and onSaveInstanceState read it, so
     * the fragment needs arguments.
     */
    lateinit var currentStrike: Strike
    private lateinit var snackbar: Snackbar
    /**
     * Assigned in onViewCreated. renderState and the alert helpers read it, so they rely on the
     * view having been created first.
     */
    private lateinit var res: Resources

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            currentStrike = it.getParcelable(STRIKE_KEY)
            // The load event is sent as soon as the strike id is known, before any view exists.
            events.onNext(StrikeEvent.LoadStrike(currentStrike.id))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_strike, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        res = Resources(view.context)
        val numberOfStrikesText = view.findViewById<TextView>(R.id.numberOfStrikesText)
        // This has to run after res is assigned above, because the styled string reads its strings
        // and colors from res.
        numberOfStrikesText.text = this.getStyledNumberOfStrikesString()
        val reasonForStrikes = view.findViewById<TextView>(R.id.reasonForStrikes)
        reasonForStrikes.text = "\"${currentStrike.reason}\""
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STRIKE_KEY, currentStrike)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CONTACT_US_REQUEST_CODE) {
            // Takes the strike id the web page returns under "id" and reports it to the
            // coordinator, as the Finish state does.
            val strikeId = data?.extras?.getString("id") ?: ""
            StrikeTransitionCoordinator.respondedToStrike(strikeId)
        }
    }

    override fun initialState(): StrikeState = StrikeState.initial()

    override fun presenterProvider(): StrikePresenter = ViewModelProviders.of(this).get(StrikePresenter::class.java)

    override fun renderState(view: View, state: StrikeState) {
        // Each sub-state is acted on only when it is not None. The snackbar and ContactUs branches
        // then send SnackbarShown or Navigated, which tells the presenter the one-time effect was
        // used.
        if (state.snackbarState !is SnackbarState.None) {
            when (state.snackbarState) {
                is SnackbarState.Failure -> {
                    val rootLayout = this.view!!.findViewById<CoordinatorLayout>(R.id.rootLayout)
                    snackbar = Snackbar.make(rootLayout, res.string.ohNo, Snackbar.LENGTH_LONG)
                            .setAction(res.string.retry) {
                                // The retry event carries the failure's isAccepted flag back to
                                // the presenter.
                                events.onNext(StrikeEvent.TapRetry(state.snackbarState.isAccepted))
                            }.setActionTextColor(res.color.floPinkLight)
                    snackbar.view.setBackgroundColor(res.color.black80)
                    snackbar.show()
                    events.onNext(StrikeEvent.SnackbarShown())
                }
            }
        }
        if (state.navigationState !is NavigationState.None) {
            when (state.navigationState) {
                is NavigationState.Finish -> {
                    // Unlike the other branches, Finish sends no event back to the presenter.
                    StrikeTransitionCoordinator.respondedToStrike(state.navigationState.strikeId)
                }
                is NavigationState.ContactUs -> {
                    // Navigated is sent before the web view activity is started.
                    events.onNext(StrikeEvent.Navigated())
                    // This request code must match the check in onActivityResult, or the strike
                    // response is never reported.
                    startActivityForResult(WebViewActivity.get(view.context, "WEB_CONTACT_US", null, state.navigationState.strikeId, null), CONTACT_US_REQUEST_CODE)
                }
            }
        }
        // Visibility is set on every render, so the alert follows the state when it turns on and
        // when it turns off.
        if (state.connectivityAlertVisible) {
            showNetworkAlert(view)
        } else {
            hideNetworkAlert(view)
        }
    }

    /**
     * Each button's click stream maps every tap to a new event instance. The subscription is added
     * to disposables, so it ends when the framework disposes them.
     */
    override fun setupViewBindings(view: View) {
        view.findViewById<Button>(R.id.contactUs)
                .clicks()
                .map { StrikeEvent.TapContact() }
                .subscribe { events.onNext(it) }
                .disposeWith(disposables)
        view.findViewById<Button>(R.id.acknowledge)
                .clicks()
                .map { StrikeEvent.TapAcknowledge() }
                .subscribe { events.onNext(it) }
                .disposeWith(disposables)
    }

    private fun showNetworkAlert(view: View) {
        // Color, text and icon are applied again each time the alert is shown.
        view.findViewById<SnagAlertView>(R.id.networkAlert).run {
            setBackgroundColor(res.color.black80)
            setText(res.string.lostInternetConnection)
            setImageResource(R.drawable.ic_exclamation_alert)
            show()
        }
    }

    private fun hideNetworkAlert(view: View) {
        view.findViewById<SnagAlertView>(R.id.networkAlert)
                .hide()
    }

    private fun getStyledNumberOfStrikesString(): SpannableStringBuilder {
        // The count phrase is formatted first. For example, if it comes out as "2 strikes", that
        // exact text goes into the longer sentence as its first argument, followed by the date and
        // the brand.
        val nStrikesString = String.format(res.string.nStrikes, currentStrike.strikeCount)
        val text = String.format(res.string.youveReceivedNStrikesString, nStrikesString, currentStrike.date?.getDayMonthDayAndYearString(), currentStrike.brandName)

        // Finds the first place the count phrase appears, so that only that span is made bold and
        // black100.
        val index = text.indexOf(nStrikesString)

        val styledText = SpannableStringBuilder(text)
        // With exclusive-exclusive spans, text later inserted at either edge does not take on the
        // style.
        styledText.setSpan(StyleSpan(Typeface.BOLD),
                index,
                index + nStrikesString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        styledText.setSpan(ForegroundColorSpan(res.color.black100),
                index,
                index + nStrikesString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return styledText
    }

    /**
     * Looks up all strings and colors once, when it is built, from the context passed in.
     */
    private class Resources(context: Context) {
        val string: Strings = Strings(context)
        val color: Colors = Colors(context)

        class Strings(context: Context) {
            val nStrikes: String = context.getString(R.string.n_strikes)
            val youveReceivedNStrikesString: String = context.getString(R.string.youve_received_n_strikes_for_your_shift)
            val ohNo: String = context.getString(R.string.oh_no)
            val retry: String = context.getString(R.string.retry)
            val lostInternetConnection = context.getString(R.string.lost_internet_connection)
        }

        class Colors(context: Context) {
            val black100 = ContextCompat.getColor(context, R.color.black100)
            val black80 = ContextCompat.getColor(context, R.color.black80)
            val floPinkLight = ContextCompat.getColor(context, R.color.floPinkLight)
        }
    }
}
