/*
 * Shows the worker dashboard and feeds user actions back into an MVI loop. Calendar selections,
 * button and card clicks, swipe-to-refresh, list item taps and the snackbar's retry button all
 * become DashboardEvents pushed into `events`. The presenter from presenterProvider turns them
 * into DashboardState, and renderState passes each part of that state to a handler for navigation,
 * progress, calendar, header data, lists, restriction banner and snackbar. The navigation and
 * snackbar handlers push Navigated or SnackbarShown back after acting. onViewCreated must build
 * `res`, the snackbar and the logo transform before any state is rendered.
 */
package co.sytario.work.app.views.dashboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import co.sytario.work.app.R
import co.sytario.work.app.extensions.dpToPixels
import co.sytario.work.app.extensions.merge
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.services.pactsafe.PactSafeGetCollectionItem
import co.sytario.work.app.utilities.CircleTransform
import co.sytario.work.app.views.availableshiftlist.AvailableShiftListAdapter
import co.sytario.work.app.views.dashboard.models.AllClaimedShiftsState
import co.sytario.work.app.views.dashboard.models.CalendarState
import co.sytario.work.app.views.dashboard.models.DailyAvailableShiftsState
import co.sytario.work.app.views.dashboard.models.DailyClaimedShiftsState
import co.sytario.work.app.views.dashboard.models.DashboardEvent
import co.sytario.work.app.views.dashboard.models.DashboardResult
import co.sytario.work.app.views.dashboard.models.DashboardState
import co.sytario.work.app.views.dashboard.models.DisplayMode
import co.sytario.work.app.views.dashboard.models.ListState
import co.sytario.work.app.views.dashboard.models.LoadDashboardDataState
import co.sytario.work.app.views.dashboard.models.NavigationState
import co.sytario.work.app.views.dashboard.models.RestrictionState
import co.sytario.work.app.views.dashboard.models.SnackbarState
import co.sytario.work.app.views.dashboard.models.UpcomingShiftsState
import co.sytario.work.app.views.dashboard.viewmodels.DashboardDataViewModel
import co.sytario.work.app.views.main.CLAIM_SHIFTS_TAB
import co.sytario.work.app.views.pactsafe.PactSafeActivity
import co.sytario.work.app.views.webview.AuthenticationWebActivity

import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.views.MVIFragment
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.view.clicks
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import kotlinx.android.synthetic.main.fragment_dashboard.*
import kotlinx.android.synthetic.main.fragment_dashboard.view.*

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class DashboardFragment:
        MVIFragment<DashboardEvent, DashboardResult, DashboardState>(),
        ClaimedShiftListAdapter.ClaimedShiftClickListener,
        AvailableShiftListAdapter.AvailableShiftClickListener
{
    // Assigned in onViewCreated and read by almost every render handler, so rendering before the
    // view exists would throw on this lateinit field.
    private lateinit var res: Resources

    override var lifecycleOwner: LifecycleOwner = this
    // Formats a date as the abbreviated weekday, a comma, the abbreviated month and the unpadded
    // day of the month, using the default locale. The daily available and daily claimed list
    // headers use it.
    private val dateFormat = SimpleDateFormat("E',' MMM d")

    // Passed to startActivityForResult when the login screen is opened in handleNavigationState,
    // and matched again in onActivityResult.
    private val loginRequestCode = 999

    // Built once per view in onViewCreated and reused for every ShowSnackbar state.
    private lateinit var errorSnackbar: Snackbar

    // Item taps come back through onAvailableShiftItemClick because this fragment is passed as the
    // listener.
    private val availableShiftListAdapter by lazy { AvailableShiftListAdapter(ArrayList(), this, true) }

    // Horizontal list for the available shifts. It is created with the fragment rather than with
    // the view, so onDestroyView detaches it before a new view takes it.
    private val availableShiftListLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

    // Item taps come back through onClaimedShiftItemClick. The same adapter serves the daily,
    // all-claimed and upcoming modes, and each mode replaces its items.
    private val claimedShiftListAdapter = ClaimedShiftListAdapter(itemClickListener = this)
    private val claimedShiftListLayoutManager = NonScrollingLinearLayoutManager(context)

    // Shared by all four company-logo loads. It is built in onViewCreated because its border
    // colour and width need `res`.
    private lateinit var circleTransform: Transformation

    // attachToRoot is false because the fragment's container attaches the returned view itself.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    // Wires both lists to their long-lived adapters and layout managers and builds the per-view
    // helpers. Nested scrolling is turned off on both lists so they do not take scroll gestures
    // from the surrounding layout.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        res = Resources(view.context)

        view.availableShiftListRecyclerView.adapter = availableShiftListAdapter
        view.availableShiftListRecyclerView.layoutManager = availableShiftListLayoutManager
        view.availableShiftListRecyclerView.setHasFixedSize(false)
        view.availableShiftListRecyclerView.isNestedScrollingEnabled = false

        view.claimedShiftListRecyclerView.adapter = claimedShiftListAdapter
        view.claimedShiftListRecyclerView.layoutManager = claimedShiftListLayoutManager
        view.claimedShiftListRecyclerView.setHasFixedSize(false)
        view.claimedShiftListRecyclerView.isNestedScrollingEnabled = false

        // The retry lambda reads the calendar's selected date when the button is tapped, not when
        // the snackbar is built, so a retry reloads whatever day is selected at that moment.
        errorSnackbar = Snackbar
                .make(view.parentCoordinatorLayout, res.string.weWereNotAbleToLoadYourData, Snackbar.LENGTH_LONG)
                .setAction(res.string.retry) { events.onNext(DashboardEvent.TapRetry(view.dashboardCalendar.selectedDate)) }
                .setActionTextColor(res.color.floPinkLight)

        // The background is set on the snackbar's own view because the builder has no setter for
        // it.
        errorSnackbar.view.setBackgroundColor(res.color.black80)

        circleTransform = CircleTransform(res.color.gray10, res.dimens.borderRadiusInPixels)
    }

    override fun onDestroyView() {
        // The layout managers leave the old lists, so a new view's lists can take them.
        view?.availableShiftListRecyclerView?.layoutManager = null
        view?.claimedShiftListRecyclerView?.layoutManager = null
        super.onDestroyView()
    }

    // Every result for the login request reloads the dashboard, including a cancelled one. It uses
    // the calendar's selected date, or the current time if the view is gone. Documents are opened
    // only on RESULT_OK with a non-empty "key_documents" list. Null data or a missing extra gives
    // a null list, so nothing is opened.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == loginRequestCode){
            events.onNext(DashboardEvent.TryLoad(view?.dashboardCalendar?.selectedDate ?: Date()))

            if (resultCode == Activity.RESULT_OK){
                activity?.also {
                    val documents = data?.getParcelableArrayListExtra<PactSafeGetCollectionItem>("key_documents")
                    if (documents?.isNotEmpty() == true){
                        PactSafeActivity.start(it, documents, true)
                    }
                }
            }
        }
    }

    // The three merged streams share one 500 ms debounce, so only the last action in a burst is
    // sent. For example, a date selection followed 100 ms later by a View All tap sends only
    // ViewAll. Without a scheduler argument, RxJava's debounce emits on its computation scheduler,
    // so these events reach `events` off the main thread.
    override fun setupViewBindings(view: View) {
        merge<DashboardEvent>(
                view.dashboardCalendar.selections().map { DashboardEvent.SelectDate(it.date) },
                view.upcomingShiftsButton.clicks().map { DashboardEvent.ViewUpcoming() },
                view.viewAll.clicks().map { DashboardEvent.ViewAll() }
        )
                .debounce(500, TimeUnit.MILLISECONDS)
                .subscribe { events.onNext(it) }
                .disposeWith(disposables)

        // Refresh is not debounced. The spinner the layout shows on pull is turned off only by
        // renderState, once showRefreshSpinner is false.
        view.swipeRefreshLayout.setOnRefreshListener {
            events.onNext(
                    DashboardEvent.SwipeToRefresh(
                            view.dashboardCalendar.selectedDate
                    )
            )
        }

        // Card taps bypass the debounce above, so every click is sent.
        view.claimShiftCard.clicks().map { DashboardEvent.TapClaimShiftsCard() }.subscribe { events.onNext(it) }.disposeWith(disposables)
    }

    override fun initialState(): DashboardState {
        return DashboardState.loading()
    }

    // ViewModelProviders scopes the presenter to this fragment, so the same instance is returned
    // across configuration changes for as long as the fragment lives.
    override fun presenterProvider(): DashboardPresenter {
        return ViewModelProviders.of(this).get(DashboardPresenter::class.java)
    }

    // Exactly one of the two groups is visible: true shows the stats group, false shows the
    // sunshine group.
    private fun displayHeaderStats(view: View, show: Boolean){
        view.sunshineGroup.visibility = if (show) View.GONE else View.VISIBLE
        view.statsGroup.visibility = if (show) View.VISIBLE else View.GONE
    }

    // Called for each new state. Navigation is handled first, and the refresh spinner is only ever
    // switched off here and never switched on.
    override fun renderState(view: View, state: DashboardState) {
        handleNavigationState(state.navigationState)
        handleProgressBar(view, state)
        handleCalendarState(view, state.calendarState, state.numberOfClaimedShifts, state.numberOfUpcomingShifts, state.listState.displayMode)
        handleDashboardData(view, state.loadDashboardDataState, state.dashboardData)
        handleListState(view, state.listState, state.dailyAvailableShiftsState, state.upcomingShiftsState, state.dailyClaimedShiftsState, state.allClaimedShiftsState)
        handleAccountRestrictionState(view, state.restrictionState)
        handleSnackbarState(state.snackbarState)

        if (!state.showRefreshSpinner) {
            view.swipeRefreshLayout.isRefreshing = false
        }
    }

    // The View All link and the upcoming button are disabled while their own mode is already
    // displayed, so tapping them again sends nothing. For example, with 3 claimed shifts the link
    // shows the viewAll format string filled with 3. With 0 claimed shifts it becomes INVISIBLE
    // and keeps its space.
    private fun handleCalendarState(view: View, calendarState: CalendarState, numberOfClaimedShifts: Int, numberOfUpcomingShifts: Int, listDisplayMode: DisplayMode) {
        // Display the correct data on the calendar
        view.dashboardCalendar.setCalendarItems(calendarState.calendarItems)

        if (numberOfClaimedShifts > 0){
            view.viewAll.isEnabled = listDisplayMode !is DisplayMode.AllClaimed
            view.viewAll.visibility = View.VISIBLE
            view.viewAll.text = String.format(res.string.viewAll, numberOfClaimedShifts)
        } else {
            view.viewAll.visibility = View.INVISIBLE
        }

        // Unlike View All, the upcoming button never hides. With no upcoming shifts it stays on
        // screen, disabled, with the fixed no-upcoming text.
        if (numberOfUpcomingShifts > 0){
            view.upcomingShiftsButton.isEnabled = listDisplayMode !is DisplayMode.UpcomingClaimed
            view.upcomingShiftsButton.text = String.format(res.string.upcomingShifts, numberOfUpcomingShifts)
        } else {
            view.upcomingShiftsButton.isEnabled = false
            view.upcomingShiftsButton.text = res.string.noUpcomingShifts
        }
    }

    // Loading leaves the header as it was, failure hides both header groups, and a loaded state
    // fills the profile, stats and logo card. A loaded state with null data shows the sunshine
    // group through the elvis branch below.
    private fun handleDashboardData(view: View, loadDashboardDataState: LoadDashboardDataState, data: DashboardDataViewModel?) {
        when (loadDashboardDataState) {
            is LoadDashboardDataState.LoadingDashboardData -> {

            }
            is LoadDashboardDataState.LoadDashboardDataFailed -> {
                view.sunshineGroup.visibility = View.GONE
                view.statsGroup.visibility = View.GONE
            }
            is LoadDashboardDataState.LoadedDashboardData -> {
                // `also` returns the non-null view model, so the trailing `?:
                // displayHeaderStats(view, false)` runs only when data is null.
                data?.also { vm ->
                    if (vm.avatarUrl != null) {
                        // The avatar gets its own CircleTransform with the loginInputNormal
                        // border, while the logos share circleTransform with the gray10 border.
                        Picasso.with(activity)
                                .load(vm.avatarUrl)
                                .transform(CircleTransform(res.color.loginInputNormal, res.dimens.borderRadiusInPixels))
                                .fit()
                                .into(view.profileImage)
                    } else {
                        view.profileImage.setImageDrawable(res.drawable.avatarPlaceholder)
                    }

                    view.displayName.text = vm.nameDisplay
                    view.shiftsWorkedText.text = vm.completedShiftsText
                    view.recommendedText.text = vm.recommendedPercentage
                    // The count is always written, but the label and value are hidden together
                    // when the count is zero or negative.
                    view.strikeCountText.text = vm.strikeCount.toString()
                    if (vm.strikeCount <= 0) {
                        view.strikeCountLabel.visibility = View.GONE
                        view.strikeCountText.visibility = View.GONE
                    } else {
                        view.strikeCountLabel.visibility = View.VISIBLE
                        view.strikeCountText.visibility = View.VISIBLE
                    }

                    view.payrollHoursClaimedText.text = vm.payrollHoursClaimed
                    // Zero completed shifts shows the sunshine group instead of the stats. Any
                    // other count, negative included, shows the stats.
                    displayHeaderStats(view, vm.completedShiftsCount != 0)

                    view.headerUsernameText.text = vm.firstNameDisplay
                    view.totalCardCount.text = vm.availableShiftCardCount.toString()

                    // At most four logos are shown, one per URL index from 0 to 3. URLs beyond the
                    // fourth are ignored, and slots without a URL are hidden.
                    if (vm.availableShiftCardLogoUrls.isNotEmpty()) {
                        view.logo1.visibility = View.VISIBLE
                        Picasso.with(activity)
                                .load(vm.availableShiftCardLogoUrls[0])
                                .fit()
                                .transform(circleTransform)
                                .into(view.logo1)
                    } else {
                        view.logo1.visibility = View.GONE
                    }

                    if (vm.availableShiftCardLogoUrls.size > 1) {
                        view.logo2.visibility = View.VISIBLE
                        Picasso.with(activity)
                                .load(vm.availableShiftCardLogoUrls[1])
                                .transform(circleTransform)
                                .fit()
                                .into(view.logo2)
                    } else {
                        view.logo2.visibility = View.GONE
                    }

                    if (vm.availableShiftCardLogoUrls.size > 2) {
                        view.logo3.visibility = View.VISIBLE
                        Picasso.with(activity)
                                .load(vm.availableShiftCardLogoUrls[2])
                                .transform(circleTransform)
                                .fit()
                                .into(view.logo3)
                    } else {
                        view.logo3.visibility = View.GONE
                    }

                    if (vm.availableShiftCardLogoUrls.size > 3) {
                        view.logo4.visibility = View.VISIBLE
                        Picasso.with(activity)
                                .load(vm.availableShiftCardLogoUrls[3])
                                .transform(circleTransform)
                                .fit()
                                .into(view.logo4)
                    } else {
                        view.logo4.visibility = View.GONE
                    }
                } ?: displayHeaderStats(view, false)

            }
        }
    }

    // The bar shows while any one of the six list states is in a loading case. The negated chain
    // of `!is` checks is true only when none of them is loading. INVISIBLE keeps the bar's space
    // so the layout does not jump.
    private fun handleProgressBar(view: View, state: DashboardState){
        val shouldShow = !(
            state.allClaimedShiftsState !is AllClaimedShiftsState.LoadingForDisplay &&
            state.allClaimedShiftsState !is AllClaimedShiftsState.LoadingForCount &&
            state.upcomingShiftsState !is UpcomingShiftsState.LoadingForDisplay &&
            state.upcomingShiftsState !is UpcomingShiftsState.LoadingForCount &&
            state.dailyAvailableShiftsState !is DailyAvailableShiftsState.Loading &&
            state.dailyClaimedShiftsState !is DailyClaimedShiftsState.Loading
        )
        view.progressBar.visibility = if (shouldShow) View.VISIBLE else View.INVISIBLE
    }

    // Picks what the list area shows from displayMode and the matching sub-state, then applies all
    // visibilities in one place at the end. progressLayout follows listState.isLoading, which is
    // separate from the per-state checks in handleProgressBar.
    private fun handleListState(view: View, listState: ListState, dailyAvailableShiftsState: DailyAvailableShiftsState, upcomingShiftsState: UpcomingShiftsState, dailyClaimedShiftsState: DailyClaimedShiftsState, allClaimedShiftsState: AllClaimedShiftsState) {
        val loading = listState.isLoading
        // A val with no initialiser, so each display-mode branch must assign it exactly once. The
        // two vars start false in every branch and change only in the daily-available Loaded case.
        val showClaimedShifts: Boolean
        var showAvailableShifts: Boolean
        var showAvailableHeaderSubtext: Boolean

        when (listState.displayMode){
            is DisplayMode.DailyAvailable -> {
                showAvailableShifts = false
                showAvailableHeaderSubtext = false
                showClaimedShifts = false

                // The available list shows only in Loaded. Hidden, Loading and Error leave all
                // three flags false.
                when (dailyAvailableShiftsState){
                    is DailyAvailableShiftsState.Hidden -> {
                        // No op
                    }
                    is DailyAvailableShiftsState.Loading -> {
                        // Show progress bar
                    }
                    is DailyAvailableShiftsState.Loaded -> {
                        availableShiftListAdapter.setItems(dailyAvailableShiftsState.dailyAvailableShifts)
                        // Keeps the calendar's highlighted day in step with the date of the list
                        // being shown.
                        dashboardCalendar.selectDay(listState.displayMode.date)

                        showAvailableShifts = true
                        // The subheader appears only when the loaded list has items. An empty list
                        // still shows the header and the empty list area.
                        showAvailableHeaderSubtext = dailyAvailableShiftsState.dailyAvailableShifts.isNotEmpty()

                        // The header is the noClaimedShifts format string filled with the display
                        // mode's date through dateFormat.
                        availableShiftListHeaderText.text = String.format(res.string.noClaimedShifts, dateFormat.format(listState.displayMode.date))
                    }
                    is DailyAvailableShiftsState.Error -> {
                        // Error occurred
                    }
                }
            }
            is DisplayMode.DailyClaimed -> {
                showAvailableShifts = false
                showAvailableHeaderSubtext = false
                // Only Loaded shows the claimed list. The other three states hide it.
                showClaimedShifts = when (dailyClaimedShiftsState){
                    is DailyClaimedShiftsState.Loading -> {
                        // Show progress bar
                        false
                    }
                    is DailyClaimedShiftsState.Loaded -> {
                        claimedShiftListAdapter.setItems(dailyClaimedShiftsState.dailyClaimedShifts)
                        view.dashboardCalendar.selectDay(listState.displayMode.date)

                        claimedShiftListHeaderText.text = String.format(
                                res.string.claimedShiftsFor,
                                dateFormat.format(listState.displayMode.date)
                        )
                        true
                    }
                    is DailyClaimedShiftsState.Error -> {
                        // Error occurred
                        false
                    }
                    is DailyClaimedShiftsState.Hidden -> false
                }
            }
            is DisplayMode.AllClaimed -> {
                showAvailableHeaderSubtext = false
                showAvailableShifts = false

                showClaimedShifts = when (allClaimedShiftsState){
                    is AllClaimedShiftsState.Hidden -> {
                        // No op
                        false
                    }
                    is AllClaimedShiftsState.LoadingForDisplay -> {
                        // Show progress bar
                        false
                    }
                    is AllClaimedShiftsState.Loaded -> {
                        val claimedShiftCount = allClaimedShiftsState.allClaimedShifts.size

                        claimedShiftListAdapter.setItems(allClaimedShiftsState.allClaimedShifts)

                        view.claimedShiftListHeaderText.text = String.format(res.string.numTotalClaimedShifts, claimedShiftCount)

                        // An empty result hides the list and its header. For example, 0 shifts
                        // gives false, and 5 shifts gives a header made from numTotalClaimedShifts
                        // filled with 5.
                        claimedShiftCount > 0
                    }
                    is AllClaimedShiftsState.Error -> {
                        // Error occurred
                        false
                    }
                    is AllClaimedShiftsState.LoadingForCount -> false
                }
            }
            is DisplayMode.UpcomingClaimed -> {
                showAvailableShifts = false
                showAvailableHeaderSubtext = false

                showClaimedShifts = when (upcomingShiftsState){
                    is UpcomingShiftsState.Hidden -> {
                        // No op
                        false
                    }
                    is UpcomingShiftsState.LoadingForDisplay -> {
                        // Show progress bar
                        false
                    }
                    is UpcomingShiftsState.Loaded -> {
                        claimedShiftListAdapter.setItems(upcomingShiftsState.upcomingShifts)
                        // The header count comes from the display mode's overallCount, not from the
                        // size of the loaded list.
                        view.claimedShiftListHeaderText.text = String.format(res.string.xShiftsOverNext, listState.displayMode.overallCount)
                        // Shown whenever the upcoming list has loaded, even if it holds no items.
                        true
                    }
                    is UpcomingShiftsState.Error -> {
                        // Error occurred
                        false
                    }
                    is UpcomingShiftsState.LoadingForCount -> false
                }
            }
        }

        // Layouts use GONE and give up their space, while the two headers use INVISIBLE and keep
        // theirs.
        view.progressLayout.visibility = if (loading) View.VISIBLE else View.GONE
        view.claimedShiftLayout.visibility = if (showClaimedShifts) View.VISIBLE else View.GONE
        view.claimedShiftListHeaderText.visibility = if (showClaimedShifts) View.VISIBLE else View.INVISIBLE
        view.availableShiftLayout.visibility = if (showAvailableShifts) View.VISIBLE else View.GONE
        view.availableShiftListHeaderText.visibility = if (showAvailableShifts) View.VISIBLE else View.INVISIBLE
        view.availableShiftListSubheaderText.visibility = if (showAvailableHeaderSubtext) View.VISIBLE else View.GONE
    }

    // Both restricted cases use the red alert style and icon. AccountLocked shows its own reason
    // and falls back to the generic restricted text when the reason is null.
    private fun handleAccountRestrictionState(view: View, restrictionState: RestrictionState){
        when (restrictionState){
            is RestrictionState.AccountRestricted -> {
                showRestriction(view, res.color.redAlertColor, res.string.accountRestricted, R.drawable.ic_exclamation_alert)
            }
            is RestrictionState.AccountLocked -> {
                showRestriction(view, res.color.redAlertColor, restrictionState.reason ?: res.string.accountRestricted, R.drawable.ic_exclamation_alert)
            }
            is RestrictionState.None -> {
                view.alertView.hide()
            }
        }
    }

    // Sets the colour, text and icon first, then shows the banner.
    private fun showRestriction(view: View, @ColorInt color: Int, text: String, @DrawableRes imageResource: Int){
        with(view.alertView){
            setBackgroundColor(color)
            setText(text)
            setImageResource(imageResource)
            show()
        }
    }

    // Each navigation is followed by a Navigated event that reports it was carried out. For login,
    // Navigated is sent before the activity starts, and neither happens while the fragment has no
    // activity.
    private fun handleNavigationState(navigationState: NavigationState){
        when (navigationState){
            is NavigationState.None -> {
                // NoOp
            }
            is NavigationState.ShowDetailActivity -> {
                MainPagerActivityCoordinator.showShiftDetail(navigationState.shiftId)
                events.onNext(DashboardEvent.Navigated())
            }
            is NavigationState.ShowAvailableShiftsFragment -> {
                MainPagerActivityCoordinator.setActiveTab(CLAIM_SHIFTS_TAB)
                events.onNext(DashboardEvent.Navigated())
            }
            is NavigationState.ShowLoginActivity -> {
                activity?.also {
                    events.onNext(DashboardEvent.Navigated())
                    // The login result comes back to onActivityResult under loginRequestCode,
                    // which reloads the dashboard and may open documents.
                    startActivityForResult(Intent(it, AuthenticationWebActivity::class.java).putExtra("key_direct_user_to_dash", false), loginRequestCode)
                }
            }
        }
    }

    // The snackbar is shown only while userVisibleHint is true. When the hint is false, neither
    // the snackbar nor SnackbarShown is sent.
    private fun handleSnackbarState(snackbarState: SnackbarState){
        when (snackbarState){
            is SnackbarState.None -> {
                // No op
            }
            is SnackbarState.ShowSnackbar -> {
                if (userVisibleHint) {
                    errorSnackbar.show()
                    events.onNext(DashboardEvent.SnackbarShown())
                }
            }
        }
    }

    // Forwards the shift id from the claimed list so the presenter can decide where to navigate.
    override fun onClaimedShiftItemClick(shiftId: String) {
        events.onNext(DashboardEvent.TapClaimedShift(shiftId))
    }

    // Forwards the shift id from the available list in the same way as a claimed-shift tap.
    override fun onAvailableShiftItemClick(shiftId: String) {
        events.onNext(DashboardEvent.TapAvailableShift(shiftId))
    }

    // Reads every string, colour, dimension and drawable the fragment uses, once, from the given
    // context. A new instance is built on each onViewCreated, so values follow the current view's
    // context.
    class Resources(context: Context){
        val string = Strings(context)
        val color = Colors(context)
        val dimens = Dimensions(context)
        val drawable = Drawables(context)

        class Strings(context: Context){
            val weWereNotAbleToLoadYourData = context.getString(R.string.we_were_not_able_to_load_your_data)
            val retry = context.getString(R.string.retry)
            val noClaimedShifts = context.getString(R.string.no_claimed_shifts)
            val claimedShiftsFor = context.getString(R.string.claimed_shifts_for)
            val xShiftsOverNext = context.getString(R.string.x_shifts_over_the_next)
            val numTotalClaimedShifts = context.getString(R.string.num_total_claimed_shifts)
            val viewAll = context.getString(R.string.view_all)
            val accountRestricted = context.getString(R.string.account_restricted)
            val upcomingShifts = context.getString(R.string.upcoming_shifts)
            val noUpcomingShifts = context.getString(R.string.no_upcoming_shifts)
        }

        class Colors(context: Context){
            val black80 = ContextCompat.getColor(context, R.color.black80)
            val floPinkLight = ContextCompat.getColor(context, R.color.floPinkLight)
            val gray10 = ContextCompat.getColor(context, R.color.gray10)
            @ColorInt val redAlertColor = ContextCompat.getColor(context, R.color.alertRed)
            @ColorInt val loginInputNormal = ContextCompat.getColor(context, R.color.loginInputNormal)

        }

        class Dimensions(context: Context){
            /**
             * Converts a 2 dp border width to pixels for the current screen through dpToPixels.
             * Both the avatar and logo transforms use it.
             */
            val borderRadiusInPixels = context.dpToPixels(2.0f)
        }

        class Drawables(context: Context){
            /**
             * May be null. setImageDrawable then clears the avatar instead of showing a
             * placeholder.
             */
            val avatarPlaceholder = ContextCompat.getDrawable(context, R.drawable.ic_avatar_placeholder_large)
        }
    }

}
