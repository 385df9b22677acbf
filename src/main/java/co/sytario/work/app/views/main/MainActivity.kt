/*
 * Hosts the three-tab main screen and renders each MainActivityState from MainActivityPresenter,
 * turning user input into MainActivityEvent values on the events stream. handleIntent sorts launch
 * intents, pushes and deep links into a SourceType. It then either sends a show-detail event or
 * selects a tab through MainPagerActivityCoordinator. renderState walks the state in fixed
 * sections: announcements, navigation, tabs, overlay fragments, dialogs, connectivity and back.
 * One-shot requests such as navigation, tab changes, overlay fragments and new announcements are
 * acknowledged with a follow-up event, so the presenter moves them to a settled value and the next
 * render does not repeat them. The ViewPager and bottom bar are kept in step through
 * getTabByMenuItemId and the page-change listener, and announcements are stacked WebViews whose
 * JavaScript bridge can dismiss them.
 */
package co.sytario.work.app.views.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import co.sytario.work.app.R
import co.sytario.work.app.extensions.hideKeyboard
import co.sytario.work.app.extensions.launchCustomTab
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.adapters.getWeekdayMonthDayAtTimeString
import co.sytario.work.app.services.coordinators.DataRefreshCoordinator
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.services.notifications.NotificationType
import co.sytario.work.app.views.availableshiftlist.AvailableShiftListFragment
import co.sytario.work.app.views.account.AccountFragment
import co.sytario.work.app.views.custom.DropShiftListener
import co.sytario.work.app.views.custom.DropShiftView
import co.sytario.work.app.views.custom.SnagAlertView
import co.sytario.work.app.views.custom.SnagWorkDialog
import co.sytario.work.app.views.custom.SnagWorkDialogListener
import co.sytario.work.app.views.dashboard.DashboardFragment
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailViewModel
import co.sytario.work.app.views.detail.shiftdetail.fragment.ShiftDetailFragment
import co.sytario.work.app.views.detail.shifthistorydetail.ShiftHistoryDetailFragment
import co.sytario.work.app.views.main.models.AnnouncementState
import co.sytario.work.app.views.main.models.BrandTrainingCheckState
import co.sytario.work.app.views.main.models.DialogState
import co.sytario.work.app.views.main.models.FragmentVisibilityState
import co.sytario.work.app.views.main.models.MainActivityEvent
import co.sytario.work.app.views.main.models.MainActivityResult
import co.sytario.work.app.views.main.models.MainActivityState
import co.sytario.work.app.views.main.models.NavigationState
import co.sytario.work.app.views.main.models.TabNavigationState
import co.sytario.work.app.views.onboarding.check.OnboardingCheckActivity
import co.sytario.work.app.views.pactsafe.PactSafeActivity
import co.sytario.work.app.views.shifthistory.ShiftHistoryFragment

import com.coreyhorn.mvpiframework.views.MVIActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONException
import org.json.JSONObject

/**
 * The three extra keys below match the literal strings that get, handleIntent and
 * getSourceTypeFromIntent pass to Intent, so renaming a key means changing those literals too.
 */
const val KEY_NOTIFICATION_TYPE = "KEY_NOTIFICATION_TYPE"
const val KEY_TAB_ID = "KEY_TAB_ID"
const val KEY_SHIFT_ID = "KEY_SHIFT_ID"
/**
 * Sentinel for "no tab requested"; get uses it as the default tabId, and handleIntent falls back
 * to the dashboard when it reads it.
 */
const val UNKNOWN_TAB = -1

/**
 * Tab indexes double as ViewPager positions, MainPagerAdapter positions and bottom-menu item
 * positions, so all three must keep this 0, 1, 2 order.
 */
const val DASHBOARD_TAB = 0
const val CLAIM_SHIFTS_TAB = 1
const val ACCOUNT_TAB = 2

/**
 * Tag of the overlay fragment in mainFragmentHolder; renderState writes and looks up the fragment
 * by the same literal text, and each replace swaps out the previous overlay, so at most one
 * exists.
 */
const val MAIN_CHILD_FRAGMENT_TAG = "main_child_fragment_tag"

/**
 * renderState may run many times for the same request, so each section either checks the current
 * view state or acknowledges the request with an event before the next render.
 */
class MainActivity : MVIActivity<MainActivityEvent, MainActivityResult, MainActivityState>() {
    override var lifecycleOwner: LifecycleOwner = this

    override fun initialState(): MainActivityState = MainActivityState.initial()

    /**
     * ViewModelProviders scopes the presenter to this activity, so the same presenter and its
     * state survive configuration changes while the activity is recreated.
     */
    override fun presenterProvider(): MainActivityPresenter =
        ViewModelProviders.of(this).get(MainActivityPresenter::class.java)

    private lateinit var mainPagerAdapter: MainPagerAdapter
    /**
     * Holds cached string and colour lookups and is created in onCreate; the dialog and alert
     * helpers read it, so they depend on onCreate having run first.
     */
    private lateinit var res: Resources

    /**
     * The pattern gives the full weekday name, a comma, the short month name and the day number
     * for the claim dialog's date line, using the device's default locale.
     */
    private val dialogDateFormat = SimpleDateFormat("EEEE',' MMM d")

    companion object {
        // Builds the launch intent. The default empty sourceChannel matches none of the shift
        // notification types, so the intent is classified as Default and opens the tab in tabId,
        // or the dashboard for UNKNOWN_TAB. The shift id extra is written only when one is given.
        fun get(
            context: Context,
            tabId: Int? = UNKNOWN_TAB,
            sourceChannel: String = "",
            shiftId: String? = null
        ): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("KEY_TAB_ID", tabId)
            intent.putExtra("KEY_NOTIFICATION_TYPE", sourceChannel)
            if (shiftId != null) {
                intent.putExtra("KEY_SHIFT_ID", shiftId)
            }
            return intent
        }
    }

    /**
     * An intent delivered to an already running instance is routed the same way as a first launch,
     * so notifications and deep links still reach the right tab or shift.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun setupViewBindings(view: View) {
        view.findViewById<DropShiftView>(R.id.dropShiftView).setListener(object : DropShiftListener {
            override fun onSubmitReasonTap(reason: String) {
                events.onNext(MainActivityEvent.DropReasonSubmitTap(reason))
            }

            override fun onCancel() {
                events.onNext(MainActivityEvent.CancelDrop())
            }
        })
    }

    /**
     * The default back handling is not called. The presenter decides whether back closes a dialog,
     * an overlay fragment or an announcement, and it sets goBack only when none of those is open;
     * renderState answers goBack with finish().
     */
    override fun onBackPressed() {
        events.onNext(MainActivityEvent.BackPressed())
    }

    /**
     * Several sections act on a request and then send an acknowledging event. Without that event,
     * the next render, triggered by any other state change, would repeat the navigation, tab
     * switch, fragment swap or announcement build.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun renderState(
        view: View,
        state: MainActivityState
    ) {
        // Announcements
        when (val announcementState = state.announcementState) {
            is AnnouncementState.Hidden -> {
                // Hidden removes every announcement WebView at once.
                view.findViewById<FrameLayout>(R.id.announcementContainer).removeAllViews()
            }
            is AnnouncementState.Shown -> {
                buildAnnouncementWebViews(view, state)
                // After a dismissal the set is one smaller, and the view whose tag equals the new
                // size was the top one. For example, views tagged 0, 1 and 2 with two
                // announcements left lose the view tagged 2. buildAnnouncementWebViews adds
                // nothing here because the container still has at least as many children as
                // announcements.
                view.findViewById<FrameLayout>(R.id.announcementContainer).findViewWithTag<WebView>(announcementState.announcements.size)?.let {
                    view.findViewById<FrameLayout>(R.id.announcementContainer).removeView(it)
                }
            }
            is AnnouncementState.ShowAnnouncements -> {
                // New announcements get views, then ShowedAnnouncements turns the state into Shown
                // so the same set is not re-added on the next render.
                buildAnnouncementWebViews(view, state)
                events.onNext(MainActivityEvent.ShowedAnnouncements(announcementState.announcements))
            }
        }

        // Navigation
        if (state.navigationState !is NavigationState.None) {
            // Each target is started once; Navigated makes the presenter reset navigationState to
            // None.
            when (val navigationState = state.navigationState) {
                is NavigationState.ShowPactSafe -> {
                    PactSafeActivity.start(this, navigationState.requiredDocuments)
                }
                is NavigationState.ShowOnboarding -> {
                    startActivity(Intent(this, OnboardingCheckActivity::class.java))
                }
            }
            events.onNext(MainActivityEvent.Navigated())
        }

        // Tab Nav
        if (state.tabNavigationState !is TabNavigationState.None) {
            // Setting selectedItemId goes through the bottom bar's selection listener set in
            // onCreate, which moves the ViewPager to the matching page. ChangedTab then turns the
            // request into TabNavigationState.None holding the tab index.
            when (state.tabNavigationState) {
                is TabNavigationState.DashboardTab -> {
                    val bottomNavigationView =
                        view.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                    bottomNavigationView.selectedItemId = R.id.menu_dashboard
                }
                is TabNavigationState.ClaimShiftsTab -> {
                    val bottomNavigationView =
                        view.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                    bottomNavigationView.selectedItemId = R.id.menu_claim_shifts
                }
                is TabNavigationState.AccountTab -> {
                    val bottomNavigationView =
                        view.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                    bottomNavigationView.selectedItemId = R.id.menu_account
                }
            }
            events.onNext(MainActivityEvent.ChangedTab())
        }

        // Fragments
        when (val fragmentVisibilityState = state.fragmentVisibilityState) {
            is FragmentVisibilityState.Hidden -> {
                // Hidden removes the overlay only if one is attached, then logs the view event for
                // the tab that becomes visible again underneath.
                val fragment =
                    supportFragmentManager.findFragmentByTag("main_child_fragment_tag")

                // commitAllowingStateLoss lets this run from renderState even after the activity
                // state has been saved, at the cost of the change possibly being lost on restore.
                fragment?.let {
                    supportFragmentManager
                        .beginTransaction()
                        .remove(it)
                        .commitAllowingStateLoss()

                    val viewPager = findViewById<ViewPager>(R.id.viewPager)
                    eventActiveTab(viewPager.currentItem)
                }
            }
            is FragmentVisibilityState.ShowShiftDetail -> {
                // The Show* cases are requests. Each swaps the overlay and sends a Showed* event
                // so the presenter moves to the matching *Shown state, which has no branch here
                // and so changes nothing on later renders.
                supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.mainFragmentHolder,
                        ShiftDetailFragment.newInstance(fragmentVisibilityState.shiftId),
                        "main_child_fragment_tag"
                    )
                    .commitAllowingStateLoss()

                events.onNext(MainActivityEvent.ShowedShiftDetail())
            }
            is FragmentVisibilityState.ShowShiftHistory -> {
                supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.mainFragmentHolder,
                        ShiftHistoryFragment.newInstance(),
                        "main_child_fragment_tag"
                    )
                    .commitAllowingStateLoss()

                events.onNext(MainActivityEvent.ShowedShiftHistory())
            }
            is FragmentVisibilityState.ShowShiftHistoryDetail -> {
                supportFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.mainFragmentHolder,
                        ShiftHistoryDetailFragment.newInstance(fragmentVisibilityState.shiftId),
                        "main_child_fragment_tag"
                    )
                    .commitAllowingStateLoss()

                events.onNext(MainActivityEvent.ShowedShiftHistoryDetail())
            }
        }

        // Dialogs
        when (val dialogState = state.dialogState) {
            is DialogState.ClaimConfirmDialog -> {
                val dialog = view.findViewById<SnagWorkDialog>(R.id.dialog)
                // The dialog is rebuilt only while it is hidden. Once it is shown, later renders
                // caused by ticking the checkbox only update the action button, so the content is
                // not rebuilt under the user.
                if (dialog.visibility != View.VISIBLE) {
                    // When flex start details exist, they overwrite the shift's start time and
                    // estimated pay in place before the dialog is built, and their minute offset
                    // is later sent with ConfirmClaim. Without them the offset is 0. A flex detail
                    // whose date is null throws NullPointerException here.
                    val currentMinutesOffset = dialogState.flexStartDetails?.let {
                        state.shift?.apply {
                            startTime = it.date ?: throw NullPointerException()
                            estimatedEarnings = it.estimatedPay
                        }
                        it.minuteOffSet
                    } ?: 0

                    handleConfirmationDialog(view, state.shift, dialogState.brandTrainingCheckState, currentMinutesOffset)
                } else {
                    handleBrandTrainingCheckState(view, dialogState.brandTrainingCheckState)
                }
            }
            is DialogState.DropShiftView -> {
                // The warning flag comes from the presenter, which sets it when the loaded shift
                // starts within 48 hours.
                findViewById<DropShiftView>(R.id.dropShiftView).showAlertView = dialogState.showTimeWarning
                findViewById<DropShiftView>(R.id.dropShiftView).show()
            }
            is DialogState.DropConfirmDialog -> {
                showDropConfirmationDialog(view, dialogState.reason)
            }
            is DialogState.WaitlistDialog -> {
                showWaitlistDialog(view)
            }
            is DialogState.None -> {
                // None closes both overlays, empties any typed drop reason so a later drop starts
                // blank, and hides the keyboard the reason field may have opened.
                findViewById<SnagWorkDialog>(R.id.dialog).hide()
                findViewById<DropShiftView>(R.id.dropShiftView).clearReason()
                findViewById<DropShiftView>(R.id.dropShiftView).hide()
                hideKeyboard()
            }
        }

        // Connectivity Alert
        if (state.connectivityAlertVisible) {
            // connectivityAlertVisible is the inverse of the isActive flag from the last
            // ConnectivityChange result.
            showNetworkAlert(view)
        } else if (!state.connectivityAlertVisible) {
            hideNetworkAlert(view)
        }

        // The presenter sets goBack only when back is pressed with no dialog open and no overlay
        // fragment shown.
        if (state.goBack) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // res is set before anything else because the dialog and alert helpers read their strings
        // and colours from it.
        this.res = Resources(this)

        setContentView(R.layout.activity_main_pager)

        // The adapter builds tab fragments on demand through supportFragmentManager.
        mainPagerAdapter = MainPagerAdapter(supportFragmentManager)

        // A saved state means the activity is being recreated, so skipping the intent keeps a
        // notification or deep link from being replayed.
        if (savedInstanceState == null) {
            intent?.let {
                handleIntent(it)
            }
        }

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Do nothing
            }

            // Acts only when the new page differs from the tab the bottom bar shows. It then
            // checks the matching menu item, logs the view event, refreshes that tab's data and
            // records the tab with MainPagerActivityCoordinator.
            override fun onPageSelected(position: Int) {
                val bottomNavigation = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                val itemId = bottomNavigation.selectedItemId
                if (getTabByMenuItemId(itemId) != position) {
                    Services.eventHandler?.logObfuscatedEvent("TabNav_SwipeOrTap")

                    // menu.getItem(position) relies on the menu items being ordered like the tab
                    // constants.
                    val item = bottomNavigation.menu.getItem(position)
                    item.isChecked = true

                    val activeTab = findViewById<ViewPager>(R.id.viewPager).currentItem
                    eventActiveTab(activeTab)
                    refreshActiveTab(activeTab)
                    MainPagerActivityCoordinator.markActiveTab(position)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                // No op
            }
        })
        viewPager.adapter = mainPagerAdapter
        // With three tabs, a limit of 2 keeps every tab fragment alive from any page. For example,
        // on page 0 both pages 1 and 2 stay loaded, so switching tabs does not recreate them.
        viewPager.offscreenPageLimit = 2

        // Returning true accepts the selection, and the pager move then fires onPageSelected
        // above.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView)
            .setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem): Boolean {
                    val viewPager = findViewById<ViewPager>(R.id.viewPager)

                    // Unknown item ids map to the dashboard page.
                    viewPager.currentItem = getTabByMenuItemId(item.itemId)
                    return true
                }
            })
    }

    /**
     * Logs push-open analytics, then routes by source. Shift notifications and shift links ask the
     * presenter for the detail overlay, while tab links record the tab with
     * MainPagerActivityCoordinator and log the view event.
     */
    private fun handleIntent(intent: Intent) {
        Services.eventHandler?.logIfPushEvent(intent)

        val sourceType = getSourceTypeFromIntent(intent)

        when (sourceType) {
            is SourceType.ShiftDetailNotification -> {
                events.onNext(MainActivityEvent.ShowDetail(sourceType.shiftId))
            }
            is SourceType.ShiftDetailDeepLink -> {
                events.onNext(MainActivityEvent.ShowDetail(sourceType.shiftId))
            }
            is SourceType.AvailableShiftsDeepLink -> {
                val tabId = CLAIM_SHIFTS_TAB
                MainPagerActivityCoordinator.setActiveTab(tabId)
                eventActiveTab(tabId)
            }
            is SourceType.ShiftHistoryDeepLink -> {
                // The history link also asks the coordinator to open shift history, which lives
                // under the account tab.
                val tabId = ACCOUNT_TAB
                MainPagerActivityCoordinator.setActiveTab(tabId)
                MainPagerActivityCoordinator.showShiftHistory()
                eventActiveTab(tabId)
            }
            is SourceType.DashboardDeepLink -> {
                val tabId = DASHBOARD_TAB
                eventActiveTab(tabId)
                MainPagerActivityCoordinator.setActiveTab(tabId)
            }
            is SourceType.Default -> {
                // A plain launch honours KEY_TAB_ID. With UNKNOWN_TAB the coordinator is left
                // untouched and only the dashboard view is logged.
                val intentTabId = intent.getIntExtra(
                    "KEY_TAB_ID",
                    UNKNOWN_TAB
                )

                if (intentTabId != UNKNOWN_TAB) {
                    MainPagerActivityCoordinator.setActiveTab(intentTabId)
                    eventActiveTab(intentTabId)
                } else {
                    eventActiveTab(DASHBOARD_TAB)
                }
            }
        }

    }

    /**
     * Logs a screen-view event for the dashboard and claim-shifts tabs only; the account tab and
     * unknown indexes log nothing.
     */
    private fun eventActiveTab(activeTab: Int) {
        when (activeTab) {
            DASHBOARD_TAB -> {
                Services.eventHandler?.logObfuscatedEvent("Main_View")
            }
            CLAIM_SHIFTS_TAB -> {
                Services.eventHandler?.logObfuscatedEvent("Avail_View")
            }
        }
    }

    /**
     * Asks DataRefreshCoordinator to reload the data behind a tab; it is called when the user
     * moves to that tab in the pager.
     */
    private fun refreshActiveTab(activeTab: Int) {
        when (activeTab) {
            DASHBOARD_TAB -> {
                DataRefreshCoordinator.refreshDashboard()
            }
            CLAIM_SHIFTS_TAB -> {
                DataRefreshCoordinator.refreshAvailableShifts()
            }
            ACCOUNT_TAB -> {
                DataRefreshCoordinator.refreshShiftHistory()
            }
        }
    }

    /**
     * Builds and shows the claim confirmation only while the dialog is hidden and a shift is
     * loaded; with no shift nothing is shown. The minute offset is captured by the listener and
     * sent with ConfirmClaim.
     */
    private fun handleConfirmationDialog(
        view: View,
        shift: ShiftDetailViewModel?,
        brandTrainingCheckState: BrandTrainingCheckState,
        minutesOffset: Int
    ) {
        val dialog = view.findViewById<SnagWorkDialog>(R.id.dialog)
        if (dialog.visibility != View.VISIBLE) {
            shift?.let {
                dialog.setContentView(getConfirmationDialogView(dialog, it))
                dialog.setAction(res.string.confirm, false, object : SnagWorkDialogListener {
                    override fun onActionTaken() {
                        events.onNext(MainActivityEvent.ConfirmClaim(minutesOffset))
                    }

                    override fun onCanceled() {
                        events.onNext(MainActivityEvent.CancelClaim())
                    }
                })
                // The check state is applied before show so the action starts enabled or disabled
                // correctly; Unchecked keeps it disabled until the box is ticked.
                handleBrandTrainingCheckState(view, brandTrainingCheckState)
                dialog.show()
            }
        } else {
            handleBrandTrainingCheckState(view, brandTrainingCheckState)
        }
    }

    /**
     * Unchecked disables confirming, while Checked and Hidden enable it. Checked also ticks the
     * box. Setting a CompoundButton to the value it already has does not fire its change listener,
     * so this does not send BrandTrainingChecked again.
     */
    private fun handleBrandTrainingCheckState(view: View, brandTrainingCheckState: BrandTrainingCheckState) {
        when (brandTrainingCheckState) {
            is BrandTrainingCheckState.Unchecked -> {
                view.findViewById<SnagWorkDialog>(R.id.dialog).enableAction(false)
            }
            is BrandTrainingCheckState.Checked -> {
                view.findViewById<SnagWorkDialog>(R.id.dialog).enableAction(true)
                view.findViewById<CheckBox>(R.id.brandTrainingCheckbox).isChecked = true
            }
            is BrandTrainingCheckState.Hidden -> {
                view.findViewById<SnagWorkDialog>(R.id.dialog).enableAction(true)
            }
        }
    }

    /**
     * Cancelling here only hides the view locally, and no event reaches the presenter.
     */
    private fun showDropConfirmationDialog(view: View, reason: String) {
        hideKeyboard()
        val dialog = view.findViewById<SnagWorkDialog>(R.id.dialog)
        val dropConfirmationDialog = getDropConfirmationDialog(dialog)
        dialog.setContentView(dropConfirmationDialog)
        // Confirming sends the reason that was captured when the dialog was built.
        dialog.setAction(res.string.dropShift, true, object : SnagWorkDialogListener {
            override fun onActionTaken() {
                events.onNext(MainActivityEvent.ConfirmDropTap(reason))
            }

            override fun onCanceled() {
                dialog.hide()
            }
        })
        dialog.enableAction(true)
        dialog.show()
    }

    /**
     * The presenter's JoinWaitlistAttempted and JoinWaitlistCanceled results both return
     * dialogState to None, which hides this dialog on the next render.
     */
    private fun showWaitlistDialog(view: View) {
        val dialog = view.findViewById<SnagWorkDialog>(R.id.dialog)
        val waitlistDialog = getWaitlistDialog(dialog)
        dialog.setContentView(waitlistDialog)
        dialog.setAction(res.string.joinWaitlist, false, object : SnagWorkDialogListener {
            override fun onActionTaken() {
                events.onNext(MainActivityEvent.JoinWaitlist())
            }

            override fun onCanceled() {
                events.onNext(MainActivityEvent.CancelJoinWaitlist())
            }
        })
        dialog.enableAction(true)
        dialog.show()
    }

    /**
     * Inflates the claim summary without attaching it, so that SnagWorkDialog.setContentView can
     * place it. Some fields the shift lacks hide their rows.
     */
    private fun getConfirmationDialogView(dialog: ViewGroup, shift: ShiftDetailViewModel): View {
        val claimConfirmation = LayoutInflater.from(this)
            .inflate(R.layout.dialog_claim_shift, dialog, false)

        val positionLocationText =
            claimConfirmation.findViewById<TextView>(R.id.positionLocationText)
        positionLocationText.text = "${shift.positionTitle} @ ${shift.companyName}"

        val locationName = claimConfirmation.findViewById<TextView>(R.id.locationName)
        locationName.text = shift.location?.name

        if (shift.distance == null) {
            claimConfirmation.findViewById<TextView>(R.id.distance).visibility = View.GONE
        } else {
            // Exactly 1.0 picks the singular text; any other distance, such as 0.5 or 2.3, uses
            // the plural form.
            val textToUse = if (shift.distance == 1.0) {
                res.string.mileAwayFromYou
            } else {
                res.string.milesAwayFromYou
            }
            claimConfirmation.findViewById<TextView>(R.id.distance).text =
                String.format(textToUse, shift.distance)
            claimConfirmation.findViewById<TextView>(R.id.distance).visibility = View.VISIBLE
        }

        val date = claimConfirmation.findViewById<TextView>(R.id.date)
        // startTime may already have been replaced by the flex start date in renderState before
        // this runs.
        date.text = dialogDateFormat.format(shift.startTime)

        val time = claimConfirmation.findViewById<TextView>(R.id.time)
        // The start and end times use the locale's short time style and are placed into the
        // dateToDate template.
        time.text = String.format(
            res.string.dateToDate,
            DateFormat.getTimeInstance(DateFormat.SHORT).format(shift.startTime),
            DateFormat.getTimeInstance(DateFormat.SHORT).format(shift.endTime)
        )

        // Currency formatter for the device's default locale, shared by every pay field below.
        val numberFormat = NumberFormat.getCurrencyInstance()

        // Private shifts show the hourly-rate string instead of a total, and a missing estimate
        // shows as zero in the local currency.
        claimConfirmation.findViewById<TextView>(R.id.totalPay).text =
            if (shift.isPrivate) {
                this@MainActivity.getString(R.string.hourly_rate)
            } else {
                numberFormat.format(shift.estimatedEarnings?.toDouble() ?: 0.0)
            }

        if (shift.hourlyTotalWage != null) {
            claimConfirmation.findViewById<TextView>(R.id.hourlyTotalWage).text =
                String.format(res.string.perHour, numberFormat.format(shift.hourlyTotalWage.toDouble()))
        }

        // The bonus line needs both the base and the bonus wage; if either is missing, the line is
        // hidden.
        if (shift.hourlyWage != null && shift.bonusHourlyWage != null) {
            claimConfirmation.findViewById<TextView>(R.id.hourlyWithBonus).apply {
                text = String.format(
                    res.string.perHourWithBonus,
                    numberFormat.format(shift.hourlyWage.toDouble()),
                    numberFormat.format(shift.bonusHourlyWage.toDouble())
                )
                visibility = View.VISIBLE
            }
        } else {
            claimConfirmation.findViewById<TextView>(R.id.hourlyWithBonus).visibility = View.GONE
        }

        // The brand-training checkbox is shown only when the shift still has tests to pass;
        // without a deadline date it shows with empty text.
        if (!shift.allTestsPassed) {
            val brandTrainingDate = shift.testsDeadlineDate
            claimConfirmation.findViewById<CheckBox>(R.id.brandTrainingCheckbox).apply {
                visibility = View.VISIBLE
                text = if (brandTrainingDate != null) getBrandTrainingAgreeableSpan(brandTrainingDate) else ""
            }
        } else {
            claimConfirmation.findViewById<CheckBox>(R.id.brandTrainingCheckbox).visibility =
                View.GONE
        }

        // Every tick or untick goes to the presenter, which answers with a ClaimConfirmDialog
        // whose check state updates the action button on the next render.
        claimConfirmation.findViewById<CheckBox>(R.id.brandTrainingCheckbox)
            .setOnCheckedChangeListener { _, isChecked ->
                events.onNext(MainActivityEvent.BrandTrainingChecked(isChecked))
            }

        // If this is a private shift hide pay details
        if (shift.isPrivate) {
            claimConfirmation.findViewById<ConstraintLayout>(R.id.earningsSection).visibility =
                View.GONE
        }

        return claimConfirmation
    }

    /**
     * Builds the checkbox label around the formatted deadline. Text before the date gets the light
     * style and grey colour, and the date through to the end gets the bold style.
     */
    private fun getBrandTrainingAgreeableSpan(date : Date) : SpannableStringBuilder {
        val dateText = date.getWeekdayMonthDayAtTimeString()
        val checkboxText =
            String.format(res.string.iWillTakeBrandTraining, dateText)
        // The spans rely on the date text appearing inside the formatted template. For example,
        // with a 40-character label and the date starting at index 25, light grey covers indexes 0
        // through 23. The character at 24, just before the date, keeps the default style, and bold
        // covers 25 through 39.
        val dateTextIndex = checkboxText.indexOf(dateText)

        return SpannableStringBuilder(checkboxText).apply {
            // Apply light style to the first part
            setSpan(
                TextAppearanceSpan(this@MainActivity, R.style.Text_Medium_Light),
                0, dateTextIndex - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Apply light grey foreground color to the first part
            setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        this@MainActivity,
                        R.color.gray60
                    )
                ),
                0, dateTextIndex - 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // Apply bold style to the date string
            setSpan(
                TextAppearanceSpan(this@MainActivity, R.style.Text_Medium_Bold),
                dateTextIndex, checkboxText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * This inflater and the one below pass the dialog as parent only for layout params and leave
     * attaching to setContentView.
     */
    private fun getDropConfirmationDialog(dialog: ViewGroup): View {
        return LayoutInflater.from(this)
            .inflate(R.layout.dialog_drop_shift, dialog, false)
    }

    private fun getWaitlistDialog(dialog: ViewGroup): View {
        return LayoutInflater.from(this)
            .inflate(R.layout.dialog_waitlist, dialog, false)
    }

    /**
     * Where a launch came from, as decided by getSourceTypeFromIntent; the two shift cases carry
     * the id of the shift to open.
     */
    sealed class SourceType {
        class Default : SourceType()
        class AvailableShiftsDeepLink : SourceType()
        data class ShiftDetailNotification(val shiftId: String) : SourceType()
        data class ShiftDetailDeepLink(val shiftId: String) : SourceType()
        class DashboardDeepLink : SourceType()
        class ShiftHistoryDeepLink : SourceType()
    }

    /**
     * Intents without a data URI are pushes or plain launches and are read from extras. Intents
     * with a data URI are deep links matched by substring. Any exception falls back to Default.
     */
    private fun getSourceTypeFromIntent(intent: Intent): SourceType {
        return try {
            if (intent.dataString == null) {
                val sourceChannel = intent.extras?.getString(
                    "KEY_NOTIFICATION_TYPE",
                    ""
                )

                // Only three notification types open a shift detail; any other channel, or a
                // missing one, is a normal launch. The shift id defaults to an empty string when
                // its extra is absent.
                if (sourceChannel != null && sourceChannel.isNotEmpty() &&
                    (sourceChannel == NotificationType.ShiftAvailable.toString() ||
                            sourceChannel == NotificationType.WaitlistShiftAvailable.toString() ||
                            sourceChannel == NotificationType.LastMinuteShift.toString())
                ) {
                    SourceType.ShiftDetailNotification(
                        intent.extras!!.getString(
                            "KEY_SHIFT_ID",
                            ""
                        )
                    )
                } else {
                    SourceType.Default()
                }
            } else {
                // The history check must come before the generic "shifts" check, because history
                // links also contain "shifts".
                if (intent.dataString!!.contains("/work/shifts/history/")) {
                    return SourceType.ShiftHistoryDeepLink()
                } else if (intent.dataString!!.contains("shifts")) {
                    try {
                        // Takes the path segment after "shifts/". A link ending in
                        // "/shifts/abc/details" gives "abc", while one ending in "/shifts/" gives
                        // an empty id, which means the available-shifts list.
                        val shiftId = intent.dataString!!
                            .substringAfter("shifts/")
                            .substringBefore("/")

                        if (shiftId.isEmpty()) {
                            SourceType.AvailableShiftsDeepLink()
                        } else {
                            SourceType.ShiftDetailDeepLink(shiftId)
                        }
                    } catch (e: Exception) {
                        SourceType.AvailableShiftsDeepLink()
                    }
                } else if (intent.dataString!!.endsWith("/work/")) {
                    // Only a link ending exactly in "/work/" opens the dashboard; other links fall
                    // through to Default.
                    SourceType.DashboardDeepLink()
                } else {
                    SourceType.Default()
                }
            }
        } catch (e: Exception) {
            SourceType.Default()
        }
    }

    /**
     * Shows a dark banner with the lost-connection text and the alert icon.
     */
    private fun showNetworkAlert(view: View) {
        val networkAlert = view.findViewById<SnagAlertView>(R.id.networkAlert)
        networkAlert.setBackgroundColor(res.color.black80)
        networkAlert.setText(res.string.lostInternetConnection)
        networkAlert.setImageResource(R.drawable.ic_exclamation_alert)
        networkAlert.show()
    }

    private fun hideNetworkAlert(view: View) {
        view.findViewById<SnagAlertView>(R.id.networkAlert).hide()
    }

    /**
     * Takes the announcements from either shown state; an empty set or any other state adds
     * nothing. New WebViews are appended only for indexes past the current child count, so
     * existing views keep their loaded pages. For example, with one child and three announcements,
     * indexes 1 and 2 get new views and index 0 is skipped.
     */
    private fun buildAnnouncementWebViews(view: View, state: MainActivityState) {
        val announcements = when (val announcementState = state.announcementState) {
            is AnnouncementState.Shown -> announcementState.announcements
            is AnnouncementState.ShowAnnouncements -> announcementState.announcements
            else -> setOf()
        }

        // Add any views that need to be added
        if (view.findViewById<FrameLayout>(R.id.announcementContainer).childCount < announcements.size) {
            announcements.forEachIndexed { index, announcement ->
                if (index > view.findViewById<FrameLayout>(R.id.announcementContainer).childCount - 1) {
                    val webView = WebView(view.context)
                    webView.loadUrl(announcement.url)
                    // The tag is the view's index in the stack, and renderState finds the top view
                    // to remove by this tag.
                    webView.tag = index
                    webView.id = (index + Date().time).toInt()
                    // The view stays transparent until its page finishes loading, when webClient
                    // switches it to white.
                    webView.setBackgroundColor(Color.TRANSPARENT)
                    webView.webViewClient = webClient
                    // The page can call Android.dismiss and Android.fireEvent, and JavaScript must
                    // be enabled for those calls to run at all.
                    webView.addJavascriptInterface(AnnouncementWebInterface(), "Android")
                    webView.settings.javaScriptEnabled = true
                    view
                        .findViewById<FrameLayout>(R.id.announcementContainer)
                        .addView(webView)
                }
            }
        }
    }

    /**
     * One client is shared by every announcement WebView.
     */
    private val webClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            view?.setBackgroundColor(Color.WHITE)
            super.onPageFinished(view, url)
        }

        // Links tapped inside an announcement open in a Custom Tab, and returning true keeps the
        // WebView on the announcement. If the launch fails, the exception is recorded and false
        // lets the WebView load the URL itself. A missing context also returns false, and a null
        // URL is consumed without opening anything.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val context = view?.context
            if (context != null) {
                try {
                    if (url != null) {
                        context.launchCustomTab(url)
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    return false
                }
            } else {
                return false
            }
            return true
        }
    }

    /**
     * Inverse of the tab constants for bottom-menu ids; any unknown id maps to the dashboard.
     */
    private fun getTabByMenuItemId(itemId: Int): Int {
        return when (itemId) {
            R.id.menu_claim_shifts -> CLAIM_SHIFTS_TAB
            R.id.menu_account -> ACCOUNT_TAB
            else -> DASHBOARD_TAB
        }
    }

    /**
     * Object exposed to announcement pages. WebView calls its methods on a background thread
     * rather than the main thread, and dismiss only posts an event.
     */
    private inner class AnnouncementWebInterface {
        @JavascriptInterface
        fun dismiss(id: String) {
            events.onNext(MainActivityEvent.DismissAnnouncement(id))
        }

        /**
         * Parses the page's JSON payload; a malformed string is recorded to Crashlytics instead of
         * being thrown back into the page.
         */
        @JavascriptInterface
        fun fireEvent(values: String) {
            try {
                JSONObject(values)
            } catch (e: JSONException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                JSONObject()
            }
        }
    }

    /**
     * Creates a new fragment for each of the three pages when the pager asks for one. Positions
     * follow the tab constants, and any other position throws.
     */
    class MainPagerAdapter(fragmentManager: FragmentManager) :
        FragmentStatePagerAdapter(fragmentManager) {
        override fun getItem(position: Int): Fragment {
            return when (position) {
                DASHBOARD_TAB -> DashboardFragment()
                CLAIM_SHIFTS_TAB -> AvailableShiftListFragment()
                ACCOUNT_TAB -> AccountFragment()
                else -> throw Exception("Attempted to load unknown Fragment")
            }
        }

        override fun getCount(): Int = 3

    }

    /**
     * Resolves the strings and the alert colour once, from the context given in onCreate, so
     * renders do not repeat resource lookups.
     */
    private class Resources(context: Context) {
        val string = Strings(context)
        val color = Colors(context)

        class Strings(context: Context) {
            val confirm = context.getString(R.string.confirm)
            val dropShift = context.getString(R.string.drop_shift)
            val dateToDate = context.getString(R.string.date_to_date)
            val perHour = context.getString(R.string.per_hour)
            val perHourWithBonus = context.getString(R.string.per_hour_with_bonus)
            val lostInternetConnection = context.getString(R.string.lost_internet_connection)
            val mileAwayFromYou = context.getString(R.string.mile_away_from_you)
            val milesAwayFromYou = context.getString(R.string.miles_away_from_you)
            val iWillTakeBrandTraining = context.getString(R.string.i_will_take_brand_training)
            val joinWaitlist = context.getString(R.string.join_waitlist)
        }

        class Colors(context: Context) {
            val black80 = ContextCompat.getColor(context, R.color.black80)
        }
    }
}
