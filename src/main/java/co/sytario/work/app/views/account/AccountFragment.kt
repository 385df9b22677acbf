/*
 * Shows the signed-in worker's account screen as an MVI view. User actions become AccountEvent
 * values pushed into the framework's events stream, and each AccountState that comes back is drawn
 * by renderState. Most clicks pass through a local subject debounced by 500 ms before they reach
 * that stream, while pull-to-refresh and logout go straight through. Navigation and snackbar parts
 * of the state are acted on once and then acknowledged with Navigated or SnackbarShown events.
 * Pages opened in the web view come back through onActivityResult, which asks for fresh data with
 * DataChanged.
 */
package co.sytario.work.app.views.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.sytario.work.app.R
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.adapters.getDollarString
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.views.custom.ProfileCardView
import co.sytario.work.app.views.custom.SnagWorkDialog
import co.sytario.work.app.views.custom.SnagWorkDialogListener
import co.sytario.work.app.views.webview.AuthenticationWebActivity
import co.sytario.work.app.views.webview.WebViewActivity
import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.extensions.launchCustomTab
import co.sytario.work.app.extensions.showIfNot
import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.views.MVIFragment
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewInfo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jakewharton.rxbinding2.view.clicks
import com.makeramen.roundedimageview.RoundedImageView
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * The events stream and the disposables used below are not declared here, so they come from
 * MVIFragment, which also drives renderState.
 */
class AccountFragment : MVIFragment<AccountEvent, AccountResult, AccountState>() {
    override var lifecycleOwner: LifecycleOwner = this

    /**
     * Starts in Loading with no navigation, the logout flag false and no snackbar, so the progress
     * bar shows until the first load result arrives.
     */
    override fun initialState() = AccountState(
        LoadingState.Loading(),
        NavState.None(),
        false,
        SnackbarState.None()
    )

    /**
     * Scoped to this fragment through ViewModelProviders, so the same presenter instance outlives
     * configuration changes while the fragment lives.
     */
    override fun presenterProvider() =
        ViewModelProviders.of(this).get(AccountPresenter::class.java)

    /**
     * Runs for every emitted state, so each step must be safe to repeat: navigation and snackbars
     * first, then the loading views, then the logout dialog.
     */
    override fun renderState(view: View, state: AccountState) {
        handleNavigation(state.navState)
        handleSnackbar(view, state.snackbarState)
        when (state.loadingState) {
            is LoadingState.Loading -> {
                // Only the spinner is shown here and the swipe indicator is left as it is, so a
                // pull-to-refresh in progress keeps spinning too.
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
            is LoadingState.Error -> {
                // Errors stop both indicators but leave any previously bound data on screen; the
                // message itself comes from snackbarState.
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
            }
            is LoadingState.Loaded -> {
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                bindViews(view, state.loadingState.accountResponse)
            }
        }
        // While the flag stays set, the dialog is set up and shown again on every render; once the
        // presenter clears the flag, it is hidden through visibility only.
        if (state.logoutDialogVisible) {
            showLogoutConfirmationDialog(view)
        } else {
            view.findViewById<SnagWorkDialog>(R.id.logoutDialog).visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only pages opened by openWebview carry this code. resultCode is ignored, so even backing
        // out of the page sends DataChanged.
        if (requestCode == profileRequestCode) {
            events.onNext(AccountEvent.DataChanged())
        }
    }

    override fun setupViewBindings(view: View) {
        // Inside this method plain events means this local subject and this.events means the
        // fragment's stream. Taps at 0 ms and 300 ms produce one event, the later one, at about
        // 800 ms.
        val events = PublishSubject.create<AccountEvent>()
        // dont want double-taps happening
        events
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribe {
                this.events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<ConstraintLayout>(R.id.accountActivity)
            .clicks()
            .map {
                AccountEvent.Earnings()
            }
            .subscribe { event ->
                var reviewInfo: ReviewInfo? = null
                // Before the Earnings event is passed on, an in-app review is requested. The event
                // reaches the debounced subject only when the review flow completes or the request
                // fails, so navigation waits for the review.
                Services.reviewManager?.requestReviewFlow()
                    ?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            reviewInfo = task.result
                            // activity!! and reviewInfo!! require the fragment to still be
                            // attached, and the task to hold a result, when the request completes.
                            Services.reviewManager?.launchReviewFlow(activity!!, reviewInfo!!)
                                ?.addOnCompleteListener {
                                    events.onNext(event)
                                }
                        } else {
                            // A failed request is only logged, and the user still reaches the
                            // earnings screen.
                            FirebaseCrashlytics.getInstance().log("error when attempting to prompt for review")
                            events.onNext(event)
                        }
                    }
            }.disposeWith(disposables)

        // Each row below maps its clicks to one event and sends it through the debounced subject,
        // so rapid taps on the same row or on different rows collapse to the last one.
        view.findViewById<ProfileCardView>(R.id.paychex)
            .clicks()
            .map {
                AccountEvent.Peo()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<ConstraintLayout>(R.id.profileLayout)
            .clicks()
            .map {
                AccountEvent.Profile()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<ProfileCardView>(R.id.availability)
            .clicks()
            .map {
                AccountEvent.Availability()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<ProfileCardView>(R.id.email)
            .clicks()
            .map {
                AccountEvent.Email()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<ProfileCardView>(R.id.phone)
            .clicks()
            .map {
                AccountEvent.Phone()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<ProfileCardView>(R.id.paymentSettings)
            .clicks()
            .map {
                AccountEvent.PaymentSettings()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<ProfileCardView>(R.id.password)
            .clicks()
            .map {
                AccountEvent.Password()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<ConstraintLayout>(R.id.referAFriend)
            .clicks()
            .map {
                AccountEvent.ReferAFriend()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<RelativeLayout>(R.id.FAQ)
            .clicks()
            .map {
                AccountEvent.FAQ()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<RelativeLayout>(R.id.contactUs)
            .clicks()
            .map {
                AccountEvent.ContactUs()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<RelativeLayout>(R.id.privacyPolicy)
            .clicks()
            .map {
                AccountEvent.PrivacyPolicy()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<RelativeLayout>(R.id.codeOfConduct)
            .clicks()
            .map {
                AccountEvent.CodeOfConduct()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)

        view.findViewById<RelativeLayout>(R.id.termsAndConditions)
            .clicks()
            .map {
                AccountEvent.TermsAndConditions()
            }.subscribe {
                events.onNext(it)
            }.disposeWith(disposables)


        // Pull-to-refresh skips the debounce and sends Retry straight to the fragment's stream.
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                this.events.onNext(AccountEvent.Retry())
            }

        // Logout also skips the debounce, so each tap reaches the presenter at once.
        view.findViewById<LinearLayout>(R.id.logout)
            .clicks()
            .map {
                AccountEvent.LogoutAttempt()
            }.subscribe {
                this.events.onNext(it)
            }.disposeWith(disposables)
    }

    /**
     * Each non-None state is shown and then acknowledged with SnackbarShown inside the show
     * methods.
     */
    private fun handleSnackbar(view: View, snackbarState: SnackbarState) {
        when (snackbarState) {
            is SnackbarState.None -> { /* do nothing */
            }
            is SnackbarState.PeoError -> {
                showPeoError(view, snackbarState.message)
            }
            is SnackbarState.LoadingError -> {
                showGenericError(view)
            }
        }
    }

    /**
     * Turns a NavState into an action and then sends Navigated. The early return for None stops
     * that acknowledgement from firing on every render.
     */
    private fun handleNavigation(navState: NavState) {
        // The base URL for the hosted account pages comes from remote config, and most targets add
        // a path to it. For example, the password page is that base followed by /profile/password.
        val url = RemoteConfig.getString("s_work_web_url")
        if (navState is NavState.None) return

        when (navState) {
            is NavState.None -> { /* do nothing */ }
            is NavState.ShowPassword -> {
                openWebview(context, "$url/profile/password")
            }
            is NavState.ShowProfile -> {
                openWebview(context, "$url/profile/edit")
            }
            is NavState.ShowEarnings -> {
                MainPagerActivityCoordinator.showShiftHistory()
            }
            is NavState.ShowAvailability -> {
                openWebview(context, "$url/work/availability")
            }
            is NavState.ShowEmail -> {
                openWebview(context, "$url/profile/email")
            }
            is NavState.ShowPhone -> {
                openWebview(context, "$url/profile/phone-verify")
            }
            is NavState.ShowPaymentSettings ->
                openWebview(context, "$url/work/payments/account")
            is NavState.ShowReferAFriend -> {
                openWebview(context, "$url/work/refer-a-friend/")
            }
            is NavState.ShowFAQ -> {
                openWebview(context, "$url/work/faq/")
            }
            is NavState.ShowPeo -> {
                // Peo and the privacy policy open in a custom tab instead of the in-app web view.
                // They are not started for a result, so closing them sends no DataChanged.
                context?.let {
                    it.launchCustomTab(navState.url)
                }
            }
            is NavState.ShowPrivacyPolicy -> {
                context?.let {
                    it.launchCustomTab("https://www.jobsite.example/privacy/")
                }
            }
            is NavState.ShowCodeOfConduct -> {
                openWebview(context, "$url/code-of-conduct/")
            }
            is NavState.ShowTermsAndConditions -> {
                // Terms use a fixed address instead of the remote-config base.
                openWebview(context, "https://jobsite.example/shifts/terms/")
            }
            is NavState.ShowContactUs -> {
                openWebview(context, "$url/contact")
            }
            is NavState.Login -> {
                // Login starts the authentication screen and finishes the hosting activity, so
                // back navigation cannot return to this screen.
                context?.let {
                    AuthenticationWebActivity.start(it, true, true)
                }
                activity?.finish()
            }
        }.exhaustive

        // Sent after every handled target, including Login, whose activity is already finishing.
        events.onNext(AccountEvent.Navigated())
    }

    /**
     * Returning from any page opened here lands in onActivityResult because of profileRequestCode,
     * which reloads the data. Nothing happens when the fragment has no context.
     */
    private fun openWebview(context: Context?, url: String) {
        context?.let {
            startActivityForResult(
                WebViewActivity.get(
                    it,
                    "WEB_PROFILE",
                    url,
                    null,
                    null
                ), profileRequestCode
            )
        }

    }

    /**
     * Copies the loaded view model into the views. Most fields arrive as text and are set as they
     * are.
     */
    private fun bindViews(view: View, accountInfo: AccountResponseViewModel) {
        val hasProfilePic = accountInfo.profileImageUrl.isNotEmpty()
        // Without a URL no image is loaded, so the view keeps whatever its layout or an earlier
        // load put there; it is made visible either way.
        if (hasProfilePic) {
            Picasso
                .with(view.context)
                .load(accountInfo.profileImageUrl)
                .transform(circleTransform)
                .fit()
                .into(view.findViewById<RoundedImageView>(R.id.profileImage))
        }

        view.findViewById<RoundedImageView>(R.id.profileImage).visibility = View.VISIBLE

        view.findViewById<TextView>(R.id.numberOfShifts).text = accountInfo.numberOfShifts
        view.findViewById<TextView>(R.id.rating).text = accountInfo.rating
        view.findViewById<TextView>(R.id.hiredRate).text = accountInfo.hiredRate
        view.findViewById<TextView>(R.id.earningsDollars).text = accountInfo.earningsDollars
        view.findViewById<TextView>(R.id.earningsCents).text = accountInfo.earningsCents
        view.findViewById<TextView>(R.id.pendingManagerApproval).text = accountInfo.pendingManagerApproval
        view.findViewById<TextView>(R.id.pendingPayroll).text = accountInfo.pendingPayroll
        // Progress takes an int, so hours worked pass through toInt. For a fractional value the
        // fraction is dropped, so 7.9 shows as 7.
        view.findViewById<ProgressBar>(R.id.hoursWorkedProgress).progress = accountInfo.hoursWorked.toInt()
        view.findViewById<TextView>(R.id.strikeCount).text = "${accountInfo.numberOfStrikes}"

        view.findViewById<TextView>(R.id.name).text = accountInfo.displayName
        view.findViewById<TextView>(R.id.address).text = accountInfo.address
        // A null or empty bio falls back to the empty_bio placeholder string.
        val bio = if (accountInfo.bio != null && accountInfo.bio.isNotEmpty())
                accountInfo.bio
            else
                getString(R.string.empty_bio)
        view.findViewById<TextView>(R.id.bio).text = bio

        view.findViewById<ProfileCardView>(R.id.email).setText(accountInfo.email)
        view.findViewById<ProfileCardView>(R.id.phone).setText(accountInfo.phone)

        // The referral text is rewritten only when the amount is not 0.0. The amount goes through
        // getDollarString into earn_n_for_every_referral. At 0.0 the layout's own text stays.
        if (accountInfo.showReferAFriend) {
            if (accountInfo.referAmount != 0.0) {
                view.findViewById<TextView>(R.id.referAFriendText).text =
                        res.strings.earnNForEveryReferral.format(accountInfo.referAmount.getDollarString())
            }

            view.findViewById<ConstraintLayout>(R.id.referAFriend).visibility = View.VISIBLE
        } else {
            view.findViewById<ConstraintLayout>(R.id.referAFriend).visibility = View.GONE
        }

        // Private-only accounts lose the earnings, Peo, strike, availability, payment, referral,
        // FAQ, contact and code-of-conduct rows along with their dividers. Because this runs after
        // the referral check, it overrides showReferAFriend.
        if (accountInfo.isPrivateOnly) {
            view.findViewById<ConstraintLayout>(R.id.accountActivity).visibility = View.GONE
            view.findViewById<ProfileCardView>(R.id.paychex).visibility = View.GONE
            view.findViewById<ConstraintLayout>(R.id.strikeLayout).visibility = View.GONE
            view.findViewById<ProfileCardView>(R.id.availability).visibility = View.GONE
            view.findViewById<ProfileCardView>(R.id.paymentSettings).visibility = View.GONE
            view.findViewById<ConstraintLayout>(R.id.referAFriend).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.FAQ).visibility = View.GONE
            view.findViewById<View>(R.id.FAQDivider).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.contactUs).visibility = View.GONE
            view.findViewById<View>(R.id.contactUsDivider).visibility = View.GONE
            view.findViewById<RelativeLayout>(R.id.codeOfConduct).visibility = View.GONE
            view.findViewById<View>(R.id.codeOfConductDivider).visibility = View.GONE
        }

        // The account number is set even for private-only accounts, where this card has just been
        // hidden.
        view.findViewById<ProfileCardView>(R.id.paymentSettings).setText(accountInfo.accountNumber)
    }

    /**
     * Rebuilds the dialog's content and listener on each call, and renderState calls it for every
     * state while logoutDialogVisible is true.
     */
    private fun showLogoutConfirmationDialog(view: View) {
        view.findViewById<SnagWorkDialog>(R.id.logoutDialog)
            .apply {
                setContentView(R.layout.dialog_logout_confirm)
                // Confirming sends LogoutConfirm and cancelling sends LogoutCancel. Either way the
                // presenter decides whether logoutDialogVisible stays set.
                setAction("Sign Out", true, object: SnagWorkDialogListener {
                    override fun onActionTaken() {
                        events.onNext(AccountEvent.LogoutConfirm())
                    }

                    override fun onCanceled() {
                        events.onNext(AccountEvent.LogoutCancel())
                    }
                })
                show()
            }
    }

    /**
     * Replaces the snackbar built in onViewCreated with a fresh one whose action sends Retry,
     * shows it, then sends SnackbarShown.
     */
    private fun showGenericError(view: View) {
        snackbar = Snackbar.make(
            view.findViewById(R.id.rootLayout),
            res.strings.ohNo,
            Snackbar.LENGTH_SHORT
        ).setAction(res.strings.retry) {
            events.onNext(AccountEvent.Retry())
        }
            .setActionTextColor(res.colors.floPinkLight)

        snackbar.view.setBackgroundColor(res.colors.black80)

        snackbar.showIfNot()
        events.onNext(AccountEvent.SnackbarShown())
    }

    /**
     * Uses the presenter's message when there is one and falls back to the oh_no text. Unlike the
     * generic error, it offers no retry action.
     */
    private fun showPeoError(view: View, message: String?) {
        snackbar = Snackbar.make(
            view.findViewById(R.id.rootLayout),
            message ?: res.strings.ohNo,
            Snackbar.LENGTH_SHORT
        )

        snackbar.view.setBackgroundColor(res.colors.black80)

        snackbar.showIfNot()

        // Tell the presenter that the message has been shown
        events.onNext(AccountEvent.SnackbarShown())
    }

    /**
     * Assigned in onViewCreated; reading these before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var res: Resources
    private lateinit var circleTransform: Transformation
    private lateinit var snackbar: Snackbar
    /**
     * Shared by openWebview and onActivityResult; every web view page opened here returns with it.
     */
    private val profileRequestCode = 999

    /**
     * Looks up the strings and colors once per created view; the fragment keeps the instance in
     * res.
     */
    class Resources(context: Context) {
        val strings = Strings(context)
        val colors = Colors(context)

        class Strings(context: Context) {
            val ohNo = context.getString(R.string.oh_no)
            val retry = context.getString(R.string.retry)
            val earnNForEveryReferral = context.getString(R.string.earn_n_for_every_referral)
        }

        class Colors(context: Context) {
            val floPinkLight = ContextCompat.getColor(context, R.color.floPinkLight)
            val black80 = ContextCompat.getColor(context, R.color.black80)
            /**
             * The profile picture border reuses the loginInputNormal color.
             */
            val circleBorder = ContextCompat.getColor(context, R.color.loginInputNormal)
        }
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    /**
     * Calls super first, then builds res, the profile-image transformation and a default snackbar.
     * bindViews and both snackbar methods read these fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        res = Resources(view.context)
        // Rounded-rectangle transformation (oval false) with 31 dp corners and a 2 dp border in
        // circleBorder, applied to the profile picture by Picasso.
        circleTransform = RoundedTransformationBuilder()
            .borderColor(res.colors.circleBorder)
            .oval(false)
            .cornerRadiusDp(31f)
            .borderWidthDp(2f)
            .build()
        // Default snackbar so the lateinit field is set; showGenericError and showPeoError replace
        // it before showing.
        snackbar = Snackbar.make(
            view.findViewById(R.id.rootLayout),
            res.strings.ohNo,
            Snackbar.LENGTH_SHORT
        ).setAction(res.strings.retry) {
            events.onNext(AccountEvent.Retry())
        }
            .setActionTextColor(res.colors.floPinkLight)
        snackbar.view.setBackgroundColor(res.colors.black80)
    }
}
