/*
 * Shows the details of one shift and turns the user's taps into events for an MVI presenter, then
 * redraws the screen from each state the presenter emits. The shift id comes in through the
 * arguments and is kept in saved state. A LoadShift event is sent only on first creation. Clicks
 * are debounced and pushed onto the inherited events subject. renderState splits each
 * ShiftDetailState into shift, navigation, bottom bar, alert, claim and manager parts and passes
 * them to handlers in a fixed order, because the alert handler can override the bottom bar's
 * visibility. Activities started for a result report back through onActivityResult as further
 * events.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.sytario.work.app.R
import co.sytario.work.app.extensions.dpToPixels
import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.extensions.getDayAndMonthString
import co.sytario.work.app.extensions.getTimeString
import co.sytario.work.app.extensions.isSameDay
import co.sytario.work.app.services.ErrorType
import co.sytario.work.app.services.adapters.getWeekdayMonthDayAtTimeString
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.utilities.CircleTransform
import co.sytario.work.app.views.custom.ExpandableCardishView
import co.sytario.work.app.views.custom.SnagAlertView
import co.sytario.work.app.views.custom.tags.TagChip
import co.sytario.work.app.views.custom.tags.TagChipBlurple
import co.sytario.work.app.views.custom.tags.TagChipInterface
import co.sytario.work.app.views.custom.tags.TagChipPink
import co.sytario.work.app.views.custom.tags.TagChipTeal
import co.sytario.work.app.views.detail.GroupDisplayAdapter
import co.sytario.work.app.views.detail.GroupItem
import co.sytario.work.app.views.detail.ShiftHelpers
import co.sytario.work.app.views.detail.shiftdetail.Group
import co.sytario.work.app.views.detail.shiftdetail.Restriction
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailViewModel
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.AlertState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.BottomBarState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ClaimState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.NavigationState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.RestrictionState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.RetryType
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailEvent
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailResult
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftDetailState
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.ShiftState
import co.sytario.work.app.services.pactsafe.PactSafeGetCollectionItem
import co.sytario.work.app.views.pactsafe.PactSafeActivity
import co.sytario.work.app.views.shared.ShiftTagType
import co.sytario.work.app.views.webview.AuthenticationWebActivity
import co.sytario.work.app.views.webview.WebViewActivity
import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.views.MVIFragment
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import com.jakewharton.rxbinding2.view.clicks
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Picasso
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * The type parameters are the base class's event, result and state types. The base class supplies
 * events and disposables and calls setupViewBindings, renderState, initialState and
 * presenterProvider.
 */
class ShiftDetailFragment : MVIFragment<ShiftDetailEvent, ShiftDetailResult, ShiftDetailState>() {

    // Snacks
    private lateinit var genericErrorSnackbar: Snackbar
    /**
     * Used for errors that have their own message and never given an action here.
     * genericErrorSnackbar is different: its retry action is replaced each time a generic error is
     * shown.
     */
    private lateinit var informationalSnackbar: Snackbar
    /**
     * Holds whichever snackbar was chosen last, whether or not it was actually shown. It is
     * dismissed on swipe-to-refresh and in onDestroy so an old message does not outlive the data
     * or the fragment.
     */
    private var currentSnackbar: Snackbar? = null

    /**
     * lateinit and assigned in onViewCreated. Every render handler reads it, so no state may be
     * rendered before the view exists.
     */
    private lateinit var res: Resources
    /**
     * These request codes tell apart the two results that arrive in onActivityResult, so they must
     * stay distinct.
     */
    private val BRAND_TRAINING_REQUEST_CODE = 999
    private val LOGIN_REQUEST_CODE = 998

    /**
     * Created with the fragment rather than the view, so the same adapter is reattached to the new
     * RecyclerView whenever the view is recreated.
     */
    private val groupAdapter = GroupDisplayAdapter()

    override var lifecycleOwner: LifecycleOwner = this

    //region Lifecycle Handling

    companion object {
        /**
         * Stores the id under the "id" key, the same key that onCreate reads and
         * onSaveInstanceState writes.
         */
        fun newInstance(shiftId: String): ShiftDetailFragment {
            val args = Bundle()
            args.putString("id", shiftId)
            val fragment =
                ShiftDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set from the arguments or saved state, then overwritten by renderState with the id of the
     * shift actually loaded. Back navigation, saved state and the training web view all use its
     * latest value.
     */
    lateinit var shiftId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On restore, only the id is recovered and no LoadShift is sent. The presenter from
        // ViewModelProviders survives configuration changes together with whatever it has already
        // loaded.
        if (savedInstanceState != null) {
            shiftId = savedInstanceState.getString("id") ?: shiftId
        } else {
            arguments?.let {
                shiftId = it.getString("id") ?: shiftId
                // Only a fresh creation with arguments asks the presenter to load. Without
                // arguments nothing is requested.
                events.onNext(ShiftDetailEvent.LoadShift(shiftId))
            }
        }
    }

    override fun onDestroy() {
        // Dismissing before the base teardown stops the last snackbar from staying on screen after
        // the fragment is destroyed.
        currentSnackbar?.dismiss()
        super.onDestroy()
    }

    //endregion

    //region Inflate
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_shift_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Built from the view's context so strings, colors and drawables match the current
        // configuration. A new instance is created with each new view.
        res = Resources(view.context)

        requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon =
            res.drawable.backArrow
        // Back leaves the detail through the coordinator and passes the current shiftId, which
        // renderState may have updated since creation.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            MainPagerActivityCoordinator.hideShiftDetail(shiftId)
        }

        val layout = view.findViewById<ConstraintLayout>(R.id.rootLayout)

        // Anchored to rootLayout. The default TapRetry action set here is replaced in
        // showServerErrorSnackbar before every show.
        genericErrorSnackbar =
            Snackbar.make(layout, res.string.ohNo, Snackbar.LENGTH_SHORT)
                .setAction(res.string.retry) {
                    this.events.onNext(ShiftDetailEvent.TapRetry())
                }
                .setActionTextColor(res.color.floPinkLight)
        genericErrorSnackbar.view.setBackgroundColor(res.color.black80)

        // Created with placeholder text. setAndShowCurrentSnackbar puts in the real message before
        // showing it.
        informationalSnackbar =
            Snackbar.make(view, res.string.ohNo, Snackbar.LENGTH_SHORT)
                .setActionTextColor(res.color.floPinkLight)
        informationalSnackbar.view.setBackgroundColor(res.color.black80)

        val layoutManager: LinearLayoutManager = LinearLayoutManager(context)
        // A horizontal row of group member items, filled by showGroupInfo when a claimed shift has
        // members.
        layoutManager.orientation = RecyclerView.HORIZONTAL
        requireView().findViewById<RecyclerView>(R.id.groupDisplayRecyclerView).adapter =
            groupAdapter
        requireView().findViewById<RecyclerView>(R.id.groupDisplayRecyclerView).layoutManager =
            layoutManager
    }

    //endregion

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after super so the id travels with the saved state and onCreate can read it back
        // on restore.
        outState.putString("id", shiftId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // BrandTrainingComplete is sent whatever the result code, so it also fires when the user
        // backs out of the training web view.
        if (requestCode == BRAND_TRAINING_REQUEST_CODE) {
            events.onNext(ShiftDetailEvent.BrandTrainingComplete())
        } else if (requestCode == LOGIN_REQUEST_CODE) {
            // A refresh is sent on every return from login, successful or not. Only RESULT_OK with
            // a non-empty key_documents list goes on to start the next activity with that list.
            events.onNext(ShiftDetailEvent.RefreshData())
            if (resultCode == Activity.RESULT_OK) {
                activity?.let {
                    val docs: ArrayList<PactSafeGetCollectionItem>? =
                        data?.getParcelableArrayListExtra("key_documents")
                    if (!docs.isNullOrEmpty()) {
                        PactSafeActivity.start(it, docs)
                    }
                }
            }
        }
    }

    //region Rendering
    override fun renderState(view: View, state: ShiftDetailState) {

        // Only the three loaded variants carry a shift. Loading, Error and any other state give
        // null, and the shift-dependent handlers then have nothing to work with.
        val shift = when (state.shiftState) {
            is ShiftState.NewShift -> state.shiftState.shift
            is ShiftState.UpdateShift -> state.shiftState.shift
            is ShiftState.Shift -> state.shiftState.shift
            else -> null
        }

        shift?.let {
            // Keeps shiftId in step with the shift actually rendered, so later back navigation and
            // saved state use it.
            shiftId = it.id
        }

        handleShiftState(view, state.shiftState, state.selectedMinutedOffSet)
        handleNavigationState(view, state.navigationState, shift)
        // Must run before handleAlertState. For pending restrictions, handleAlertState then sets
        // bottomBarLayout's visibility again on top of what this call chose.
        handleBottomBarState(view, state.bottomBarState)
        handleAlertState(
            view,
            state.alertState,
            state.restrictionState,
            shift?.companyName,
            shift?.groupInfo,
            shift?.userIsOnWaitlist
        )
        handleClaimState(view, state.claimState, shift?.testsDeadlineDate)
        handleManagerOnDuty(view, state.showManagerInfo, shift)

        // The connectivity banner is a separate view from the shift alert, so both can be visible
        // at once.
        if (state.connectivityAlertVisible) {
            showNetworkAlert(view)
        } else {
            view.findViewById<SnagAlertView>(R.id.detailNetworkAlert).hide()
        }
    }
    //endregion

    override fun initialState(): ShiftDetailState = ShiftDetailState.initial()

    /**
     * ViewModelProviders.of(this) scopes the presenter to this fragment, so the same instance
     * comes back across configuration changes.
     */
    override fun presenterProvider(): ShiftDetailPresenter {
        return ViewModelProviders.of(this)
            .get(ShiftDetailPresenter::class.java)
    }

    private fun showNetworkAlert(view: View) {
        // Uses the same styling steps as showAlert but on detailNetworkAlert, so it does not
        // replace the shift alert banner.
        view.findViewById<SnagAlertView>(R.id.detailNetworkAlert).apply {
            setBackgroundColor(res.color.black80)
            setText(res.string.networkConnection)
            setImageResource(R.drawable.ic_exclamation_alert)
            show()
        }
    }

    //region View Binding
    override fun setupViewBindings(view: View) {

        // Each clickable view goes through a 300 ms debounce, so a burst of taps gives one event,
        // emitted 300 ms after the last tap. Each subscription is added to disposables so the base
        // class can drop it along with the view.
        view.findViewById<Button>(R.id.directionsNavBtn)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.ViewDirections() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        // Both the nav phone button and the managerPhone text send CallManager. The button's
        // enabled flag is controlled by handleManagerOnDuty.
        view.findViewById<Button>(R.id.phoneNavBtn)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.CallManager() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        view.findViewById<Button>(R.id.websiteNavBtn)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.ViewWebsite() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        view.findViewById<Button>(R.id.joinWaitlist)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.JoinWaitlist() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        view.findViewById<Button>(R.id.brandTraining)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.TakeBrandTraining() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        // claimShiftButton and claimShiftButtonCAT both send ClaimShift. Which one is visible
        // depends on the layout that handleBottomBarState shows.
        view.findViewById<Button>(R.id.claimShiftButton)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.ClaimShift() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        // dropShift and dropShiftFullWidth both send DropShift and sit in different bottom bar
        // layouts.
        view.findViewById<Button>(R.id.dropShift)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.DropShift() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        view.findViewById<Button>(R.id.claimShiftButtonCAT)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.ClaimShift() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        // This button sends ReviewBrandTraining, not TakeBrandTraining, so the presenter can tell
        // the review path from the take path.
        view.findViewById<Button>(R.id.brandTrainingButtonCAT)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.ReviewBrandTraining() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        view.findViewById<Button>(R.id.dropShiftFullWidth)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.DropShift() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        view.findViewById<TextView>(R.id.locationPhone)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.CallLocation() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        view.findViewById<TextView>(R.id.managerPhone)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.CallManager() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)

        // Not debounced, because the layout reports one refresh per pull. Any current snackbar is
        // dismissed because the data is being fetched again.
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                this.events.onNext(ShiftDetailEvent.SwipeToRefresh())
                currentSnackbar?.dismiss()
            }

        view.findViewById<Button>(R.id.uploadDocumentButton)
            .clicks()
            .debounce(300, TimeUnit.MILLISECONDS)
            .map { ShiftDetailEvent.UploadDocument() }
            .subscribe { this.events.onNext(it) }
            .disposeWith(disposables)
    }
    //endregion

    //region State Handling

    private fun handleShiftState(view: View, shiftState: ShiftState, selectedMinutesOffset: Int) {
        // NewShift and UpdateShift rebuild every view from the shift. Shift only stops the
        // spinners, so a repeated render of an unchanged shift does not redo the binding or reset
        // the flex-time chips.
        when (shiftState) {
            is ShiftState.Loading -> {
                // Only the full-screen progress bar is shown. A pull-to-refresh spinner is already
                // running on its own.
                view.findViewById<ProgressBar>(R.id.progressBar)
                    .visibility = View.VISIBLE
            }
            is ShiftState.NewShift -> {
                buildAndBindViews(view, shiftState.shift, selectedMinutesOffset)
                hideProgress(view)
            }
            is ShiftState.UpdateShift -> {
                buildAndBindViews(view, shiftState.shift, selectedMinutesOffset)
                hideProgress(view)
            }
            is ShiftState.Shift -> {
                hideProgress(view)
            }
            is ShiftState.Error -> {
                hideProgress(view)
                // No error type is passed, so showServerErrorSnackbar takes its generic branch
                // with a FetchShift retry.
                showServerErrorSnackbar()
            }
        }
    }

    /**
     * Stops both the full-screen progress bar and the pull-to-refresh spinner, whichever one
     * started the load.
     */
    private fun hideProgress(view: View) {
        view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    private fun handleNavigationState(
        view: View,
        navigationState: NavigationState,
        shift: ShiftDetailViewModel?
    ) {
        // Each branch that launches something first sends Navigated to the presenter. Branches
        // that need a shift do nothing, and send nothing, when the shift is null.
        when (navigationState) {
            is NavigationState.None -> {
                // do nothing
            }
            is NavigationState.ViewDirections -> {
                shift?.let {
                    this.events.onNext(ShiftDetailEvent.Navigated())
                    // Using 0,0 with a query makes a maps app search for the address text. For
                    // example, the address 1 Main St becomes geo:0,0?q=1%20Main%20St.
                    val locString =
                        String.format(
                            Locale.ENGLISH,
                            "geo:0,0?q="
                        )
                    val address = String.format("%s", it.addressString)
                    val uri = locString + Uri.encode(address, "UTF-8")
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                }
            }
            is NavigationState.CallLocation -> {
                shift?.let {
                    this.events.onNext(ShiftDetailEvent.Navigated())
                    val uri = "tel:" + it.location?.phone
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed.
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(uri)
                    startActivity(intent)
                }
            }
            is NavigationState.CallManager -> {
                shift?.let {
                    this.events.onNext(ShiftDetailEvent.Navigated())
                    val uri = "tel:" + it.manager?.phone
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(uri)
                    startActivity(intent)
                }
            }
            is NavigationState.ViewWebsite -> {
                shift?.let {
                    // A null or empty URL launches nothing and sends no Navigated.
                    // buildAndBindViews also disables the website button in that case.
                    if (it.websiteUrl.isNullOrEmpty().not()) {
                        this.events.onNext(ShiftDetailEvent.Navigated())
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.websiteUrl)))
                    }
                }
            }
            is NavigationState.BrandTraining -> {
                shift?.let {
                    if (it.trainingUrl?.isNotEmpty() == true) {
                        this.events.onNext(ShiftDetailEvent.Navigated())
                        // Started for a result so that onActivityResult can send
                        // BrandTrainingComplete under BRAND_TRAINING_REQUEST_CODE.
                        startActivityForResult(
                            WebViewActivity.get(
                                view.context,
                                "WEB_BRAND_TRAINING",
                                it.trainingUrl,
                                shiftId, null
                            ), BRAND_TRAINING_REQUEST_CODE
                        )
                    }
                }
            }
            is NavigationState.Login -> {
                // Needs an attached activity for the intent's context. When detached, the event is
                // neither launched nor reported.
                activity?.let {
                    this.events.onNext(ShiftDetailEvent.Navigated())
                    // Started from this fragment, so the result comes back to its onActivityResult.
                    startActivityForResult(Intent(it, AuthenticationWebActivity::class.java).putExtra("key_direct_user_to_dash", false), LOGIN_REQUEST_CODE)
                }
            }
            is NavigationState.UploadDocument -> {
                this.events.onNext(ShiftDetailEvent.Navigated())
                // Started without a result and without reading the shift, so it runs even when no
                // shift is loaded.
                WebViewActivity.start(view.context, "WEB_UPLOAD_DOCUMENT")
            }
        }
    }

    private fun handleBottomBarState(view: View, bottomBarState: BottomBarState) {
        // Every visibility starts at a default and each state switches on only its own container,
        // so the previous state's container is hidden on the next render. Containers default to
        // INVISIBLE and keep their space; the two claim-area buttons default to GONE.
        var bottomBarVisibility: Int = View.VISIBLE
        var dropShiftAndTrainingVisibility: Int = View.INVISIBLE
        var claimAndTrainingVisibility: Int = View.INVISIBLE
        var dropShiftVisibility: Int = View.INVISIBLE
        var claimShiftVisibility: Int = View.INVISIBLE
        var claimShiftButtonVisibility: Int = View.GONE
        var joinWaitlistVisibility: Int = View.GONE
        var uploadDocumentVisibility: Int = View.GONE

        when (bottomBarState) {
            is BottomBarState.None -> {
                // None hides the whole bar. The inner containers are still set to their hidden
                // defaults below.
                bottomBarVisibility = View.GONE
            }
            is BottomBarState.ClaimShift -> {
                claimShiftVisibility = View.VISIBLE
                claimShiftButtonVisibility = View.VISIBLE
            }
            is BottomBarState.JoinWaitlist -> {
                // Join waitlist reuses claimShiftLayout and only changes which of its two buttons
                // is shown.
                claimShiftVisibility = View.VISIBLE
                joinWaitlistVisibility = View.VISIBLE
            }
            is BottomBarState.DropAndCompleteTraining -> {
                dropShiftAndTrainingVisibility = View.VISIBLE
                // Both drop-and-training states share one layout and differ only in the training
                // button's label.
                view.findViewById<ConstraintLayout>(R.id.dropShiftAndTrainingLayout)
                    .findViewById<Button>(R.id.brandTraining).text = res.string.completeTraining
            }
            is BottomBarState.DropAndReviewTraining -> {
                dropShiftAndTrainingVisibility = View.VISIBLE
                view.findViewById<ConstraintLayout>(R.id.dropShiftAndTrainingLayout)
                    .findViewById<Button>(R.id.brandTraining).text = res.string.reviewTraining
            }
            is BottomBarState.ClaimAndReviewTraining -> {
                claimAndTrainingVisibility = View.VISIBLE
            }
            is BottomBarState.Drop -> {
                dropShiftVisibility = View.VISIBLE
            }
            is BottomBarState.UploadDocument -> {
                uploadDocumentVisibility = View.VISIBLE
            }
        }.exhaustive

        // Applied after the when, so exactly the values chosen for this state are written to all
        // eight views.
        view.findViewById<View>(R.id.bottomBarLayout).visibility = bottomBarVisibility
        view.findViewById<ConstraintLayout>(R.id.dropShiftAndTrainingLayout).visibility =
            dropShiftAndTrainingVisibility
        view.findViewById<ConstraintLayout>(R.id.claimShiftAndTrainingLayout).visibility =
            claimAndTrainingVisibility
        view.findViewById<RelativeLayout>(R.id.dropShiftLayout).visibility = dropShiftVisibility
        view.findViewById<ConstraintLayout>(R.id.claimShiftLayout).visibility = claimShiftVisibility
        view.findViewById<Button>(R.id.claimShiftButton).visibility = claimShiftButtonVisibility
        view.findViewById<Button>(R.id.joinWaitlist).visibility = joinWaitlistVisibility
        view.findViewById<ConstraintLayout>(R.id.uploadDocumentLayout).visibility =
            uploadDocumentVisibility
    }

    private fun handleAlertState(
        view: View,
        alertState: AlertState,
        restrictionState: RestrictionState,
        companyName: String?,
        group: Group?,
        userIsOnWaitlist: Boolean? = false
    ) {
        // Chooses one banner per AlertState. Blocks use red with an exclamation icon, the waitlist
        // uses yellow with a pending icon and gray text, and claims use green with a checkmark.
        // None hides the banner.
        when (alertState) {
            is AlertState.AccountLocked -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    alertState.reason,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.AgeRequirement -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.mustBe21,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.AlreadyClaimed -> {
                // userIsOnWaitlist is nullable. Only true gives the waitlist banner; false and
                // null both fall through to the red already-claimed banner.
                when (userIsOnWaitlist) {
                    true -> {
                        showAlert(
                            view,
                            res.color.yellowAlert,
                            res.string.youAreOnWaitlist,
                            R.drawable.ic_pending,
                            res.color.gray90
                        )
                    }
                    else -> {
                        showAlert(
                            view,
                            res.color.redAlert,
                            res.string.anotherWorkerClaimed,
                            R.drawable.ic_exclamation_alert,
                            Color.WHITE
                        )
                    }
                }
            }
            is AlertState.CertificationRequired -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.requiresCertification,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.ShiftWaitlistJoined -> {
                showAlert(
                    view,
                    res.color.yellowAlert,
                    res.string.youAreOnWaitlist,
                    R.drawable.ic_pending,
                    res.color.gray90
                )
            }
            is AlertState.FirstShiftRequired -> {
                // If the company name is missing, the literal "this company" is put into the
                // message template.
                showAlert(
                    view,
                    res.color.redAlert,
                    String.format(
                        res.string.firstShiftRequired, companyName ?: "this company"
                    ),
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.PendingRestrictionDetails -> {
                // Runs after handleBottomBarState and overrides it. AccountRestricted hides the
                // bottom bar, and any other restriction state makes the bar visible whatever the
                // bottom bar state chose.
                when (restrictionState) {
                    is RestrictionState.AccountRestricted -> {
                        showAlert(
                            view,
                            res.color.redAlert,
                            res.string.accountRestricted,
                            R.drawable.ic_exclamation_alert,
                            Color.WHITE
                        )
                        view.findViewById<View>(R.id.bottomBarLayout).visibility = View.GONE
                    }
                    else -> {
                        view.findViewById<View>(R.id.bottomBarLayout).visibility = View.VISIBLE
                    }
                }
            }
            is AlertState.ShiftStarted -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.alreadyPassed,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.ShiftCanceled -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.shiftHasBeenCancelled,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.ShiftClaimed -> {
                showAlert(
                    view,
                    res.color.greenAlert,
                    res.string.congrats,
                    R.drawable.ic_confirmation_checkmark_alert,
                    Color.WHITE
                )
                // A successful claim also shows the group card when the shift has group members.
                showGroupInfo(view, group)
            }
            is AlertState.SelfClaimed -> {
                showAlert(
                    view,
                    res.color.greenAlert,
                    res.string.youHaveAlreadyClaimed,
                    R.drawable.ic_confirmation_checkmark_alert,
                    Color.WHITE
                )
                showGroupInfo(view, group)
            }
            is AlertState.ShiftConflict -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.scheduleConflict,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.ShiftDropped -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.shiftDropped,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.TooManyDrops -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.tooManyDrops,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.W2Incomplete -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.w2Incomplete,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.Unavailable -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.shiftUnavailable,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.ShiftDroppedWithBonus -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.shiftDroppedWithBonus,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.ShiftOvertime -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.shiftOvertime,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.DepositInfoNeeded -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.depositInfoNeeded,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.TooManyStrikes -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.tooManyStrikes,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.ShiftTooSoon -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.shiftTooSoon,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.MustCompleteOnboarding -> {
                // The template is filled with the URL string read from remote config.
                // showServerErrorSnackbar formats the same message the same way.
                showAlert(
                    view,
                    res.color.redAlert,
                    String.format(
                        res.string.mustCompleteOnboarding,
                        RemoteConfig.getString("s_shifts_info_text_url")
                    ),
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.Unknown -> {
                showAlert(
                    view,
                    res.color.redAlert,
                    res.string.unknownAlertReason,
                    R.drawable.ic_exclamation_alert,
                    Color.WHITE
                )
            }
            is AlertState.None -> {
                view.findViewById<SnagAlertView>(R.id.alertView).hide()
            }
        }.exhaustive
    }

    private fun showGroupInfo(view: View, group: Group?) {
        // The card is only ever shown here, never hidden. With no group or no members, its
        // visibility and the adapter's items stay as they were.
        if (group != null && group.groupMembers.isNullOrEmpty().not()) {
            view.findViewById<TextView>(R.id.shiftsFilled)
                .text =
                String.format(
                    res.string.xOfYShiftsFilled,
                    group.filledCount,
                    group.groupCount
                )

            // A member without a picture gets an empty string as its image location.
            val groupItems =
                group.groupMembers?.map { groupMember -> GroupItem(groupMember.picture ?: "", groupMember.displayName) }

            // Passes an empty list if the mapping gave null.
            groupAdapter.setItems(groupItems.orEmpty())

            view.findViewById<ConstraintLayout>(R.id.groupCard).visibility =
                View.VISIBLE
        }
    }

    private fun handleClaimState(view: View, claimState: ClaimState, testsDeadlineDate: Date?) {
        // Claim failures other than SHIFT_CLAIMED go to the snackbar with a ClaimShift retry.
        // SHIFT_CLAIMED shows nothing from this handler.
        when (claimState) {
            is ClaimState.ClaimFailed -> {
                if (claimState.errorType == ErrorType.SHIFT_CLAIMED) {
                    // no-op
                } else {
                    showServerErrorSnackbar(claimState.errorType, RetryType.ClaimShift())
                }
            }
            is ClaimState.DropFailed -> {
                // No error type is passed, so the generic snackbar is used with a DropShift retry.
                showServerErrorSnackbar(retryType = RetryType.DropShift())
            }
            is ClaimState.ClaimSucceeded -> {
                // A fresh claim switches the training text to the self-claimed wording, with the
                // plain expiry text and the estimate note hidden.
                handleBrandTrainingDisclaimer(view, true, testsDeadlineDate)
            }
            is ClaimState.DropSucceeded -> {
            }
            is ClaimState.JoinWaitlistFailed -> {
                // Errors with a known message get an informational snackbar without retry. Only
                // unmapped errors get the JoinWaitlist retry.
                showServerErrorSnackbar(claimState.errorType, RetryType.JoinWaitlist())
            }
            is ClaimState.JoinWaitlistSucceeded -> {
            }
        }
    }

    private fun handleManagerOnDuty(view: View, show: Boolean, shift: ShiftDetailViewModel?) {
        // The phone button and the manager section both follow show. When shown, ShiftHelpers
        // fills the section from the manager on duty, the manager and the location phone.
        view.findViewById<Button>(R.id.phoneNavBtn).isEnabled = show

        if (show) {
            val locPhone = shift?.location?.phone
            val managerOnDuty = shift?.managerOnDuty
            val manager = shift?.manager
            ShiftHelpers.handleManagerOnDuty(
                false,
                view,
                managerOnDuty,
                manager,
                locPhone,
                res.transform.roundedTransform,
                res.drawable.avatarPlaceholder
            )
        } else {
            view.findViewById<LinearLayout>(R.id.managerOnDutyLayout).visibility = View.GONE
        }
    }

    private fun updateEarningsAndTime(view: View, shift: ShiftDetailViewModel) {
        // Uses the currency format of the device's default locale.
        val numberFormat = NumberFormat.getCurrencyInstance()

        // Private shifts show the hourly_rate string instead of an amount. Otherwise a null
        // estimate is formatted as 0.0, for example $0.00 in a US locale.
        val totalEarnings = if (shift.isPrivate) getString(R.string.hourly_rate) else numberFormat.format(shift.estimatedEarnings ?: 0.0)

        view.findViewById<TextView>(R.id.earnings).text = totalEarnings
        view.findViewById<TextView>(R.id.uploadEarnings).text = totalEarnings
        view.findViewById<TextView>(R.id.totalPay).text = totalEarnings

        // Private shifts hide the estimated-pay views. buildAndBindViews sets two of these views
        // again afterwards.
        toggleEstimatedPay(view, shift.isPrivate.not())

        view.findViewById<TextView>(R.id.date).text = shift.startTime.getDayAndMonthString()

        val now = Date().time
        // startsIn is the number of milliseconds until the start. It is negative once the shift
        // has begun.
        val startsIn = shift.startTime.time - now
        val isToday = shift.startTime.isSameDay(Date())

        when {
            // Today takes priority over every other branch, even for a shift that began earlier
            // today.
            isToday -> {
                view.findViewById<TextView>(R.id.startsInText).text =
                    res.string.startsToday
            }
            startsIn > 0 -> {
                // DAYS.convert truncates. 50 hours gives 2 and the X-days text, 36 hours gives 1
                // and the one-day text, and 20 hours gives 0 and falls through to a relative span
                // such as in 20 hours.
                if (TimeUnit.DAYS.convert(startsIn, TimeUnit.MILLISECONDS) > 1) {
                    view.findViewById<TextView>(R.id.startsInText).text = String.format(
                        res.string.startsInXDays,
                        TimeUnit.DAYS.convert(startsIn, TimeUnit.MILLISECONDS)
                    )
                } else if (TimeUnit.DAYS.convert(startsIn, TimeUnit.MILLISECONDS) == 1L) {
                    view.findViewById<TextView>(R.id.startsInText).text = res.string.startsIn1Day
                } else {
                    view.findViewById<TextView>(R.id.startsInText).text = String.format(
                        res.string.startsX,
                        DateUtils.getRelativeTimeSpanString(shift.startTime.time)
                    )
                }
            }
            else -> {
                // A shift that started on an earlier day uses the relative span, such as 2 days
                // ago, in the started template.
                view.findViewById<TextView>(R.id.startsInText).text =
                    String.format(
                        res.string.startedX,
                        DateUtils.getRelativeTimeSpanString(shift.startTime.time)
                    )
            }
        }

        view.findViewById<TextView>(R.id.startTime).text = shift.startTime.getTimeString()
    }

    private fun toggleEstimatedPay(view: View, shouldShow: Boolean) {
        // This sets only the first visibility. buildAndBindViews runs after updateEarningsAndTime
        // and sets hourlyTotalWage and hourlyWithBonus again from isPrivate and the wage fields.
        val visibility = if (shouldShow) View.VISIBLE else View.GONE

        view.findViewById<TextView>(R.id.estimatedEarningsLabel).visibility = visibility
        view.findViewById<TextView>(R.id.totalPay).visibility = visibility
        view.findViewById<TextView>(R.id.hourlyTotalWage).visibility = visibility
        view.findViewById<TextView>(R.id.hourlyWithBonus).visibility = visibility
    }

    private fun buildAndBindViews(
        view: View,
        shift: ShiftDetailViewModel,
        selectedMinutesOffset: Int? = 0
    ) {

        // Binds the whole shift into the view for NewShift and UpdateShift. Optional sections are
        // shown or hidden per shift, and both chip groups are cleared before they are filled so a
        // rebind does not add duplicate chips.
        if (shift.logoUrl.isNullOrEmpty().not()) {
            // Picasso loads the logo asynchronously. fit() sizes the image to the ImageView once
            // it is laid out, and CircleTransform crops it with a circleBorder-colored border.
            Picasso.with(activity)
                .load(shift.logoUrl)
                .transform(
                    CircleTransform(
                        res.color.circleBorder,
                        res.dimension.borderRadiusInPixels
                    )
                )
                .fit()
                .into(view.findViewById<ImageView>(R.id.shiftIcon))
        } else {
            view.findViewById<ImageView>(R.id.shiftIcon)
                .visibility = View.GONE
        }

        val numberFormat = NumberFormat.getCurrencyInstance()

        view.findViewById<Button>(R.id.claimShiftButton).apply {
            isEnabled = true
        }

        updateEarningsAndTime(view, shift)

        view.findViewById<TextView>(R.id.shiftTitle).apply {
            text = "${shift.positionTitle} @ ${shift.companyName}"
        }

        view.findViewById<TextView>(R.id.locationName).apply {
            text = shift.location?.name
        }

        view.findViewById<TextView>(R.id.address).apply {
            text = shift.addressString
        }

        // The singular wording is used only when the distance is exactly 1.0. Values such as 0.5
        // or 2.0 use the plural template.
        val milesAwayFormat = if (shift.distance == 1.0) {
            res.string.mileAwayFromYou
        } else {
            res.string.milesAwayFromYou
        }

        view.findViewById<TextView>(R.id.distance).apply {
            text = String.format(milesAwayFormat, shift.distance)
            // When distance is null the text is still formatted, but the view is hidden.
            visibility = if (shift.distance != null) View.VISIBLE else View.GONE
        }

        view.findViewById<TextView>(R.id.businessRating).apply {
            val rating = shift.businessRating
            if (rating != null) {
                // roundToInt rounds halves up, so a rating of 4.5 shows 5 and 4.4 shows 4.
                text = String.format(res.string.businessRating, shift.businessRating?.roundToInt())
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        if (shift.tags.isNullOrEmpty().not()) {
            // The tag chips are cleared before they are added. If the shift has no tags, the group
            // is left as it was.
            view.findViewById<ChipGroup>(R.id.tagChipGroup).removeAllViews()
            view.findViewById<ChipGroup>(R.id.tagChipGroup).visibility = View.VISIBLE
            shift.tags?.forEach { tag ->
                val chip: TagChipInterface = when (tag.type) {
                    ShiftTagType.GREAT_FIRST_SHIFT ->
                        TagChipPink(view.findViewById<ChipGroup>(R.id.tagChipGroup).context)
                    ShiftTagType.FLEX_SHIFT ->
                        TagChipTeal(view.findViewById<ChipGroup>(R.id.tagChipGroup).context)
                    ShiftTagType.GROUP ->
                        TagChipBlurple(view.findViewById<ChipGroup>(R.id.tagChipGroup).context)
                    else -> {
                        TagChip(view.findViewById<ChipGroup>(R.id.tagChipGroup).context)
                    }
                }
                chip.text = tag.value
                // Every TagChipInterface created above must also be a LinearLayout, or this cast
                // throws.
                view.findViewById<ChipGroup>(R.id.tagChipGroup).addView(chip as LinearLayout)
            }
        }

        view.findViewById<TextView>(R.id.endTime).apply {
            text = shift.endTime.getTimeString()
        }

        // Flex start times are only offered when the shift has no restriction
        if (shift.restriction == null && shift.flexStart) {
            // If flexStartOptionsViewModel is null, the group ends up empty and keeps its previous
            // visibility.
            view.findViewById<ChipGroup>(R.id.flexTimeChipGroup).removeAllViews()
            shift.flexStartOptionsViewModel?.let { flexStartViewModel ->
                view.findViewById<ChipGroup>(R.id.flexTimeChipGroup).isSingleSelection = true
                flexStartViewModel.options?.forEach { option ->
                    val chip = Chip(view.findViewById<ChipGroup>(R.id.flexTimeChipGroup).context)
                    // An option without a date gets an empty label.
                    chip.text = option.date?.getTimeString() ?: ""
                    chip.isClickable = true
                    chip.isCheckable = true
                    chip.chipStrokeColor =
                        ContextCompat.getColorStateList(view.context, R.color.periwinkle_to_gray)
                    chip.chipStrokeWidth = 4F

                    chip.chipBackgroundColor =
                        ContextCompat.getColorStateList(view.context, R.color.flex_chip_background)
                    chip.setTextAppearance(R.style.TextAppearance_MaterialComponents_Chip_Blue)

                    chip.setOnClickListener {
                        // Picking a different offset only sends ChangeFlexStartTime. The newly
                        // selected offset comes back in a later state and is checked on the next
                        // rebuild.
                        if (option.minuteOffSet != selectedMinutesOffset) {
                            this.events.onNext(ShiftDetailEvent.ChangeFlexStartTime(option))
                        } else {
                            // Keep the current start time selected
                            view.findViewById<ChipGroup>(R.id.flexTimeChipGroup).check(it.id)
                        }
                    }
                    view.findViewById<ChipGroup>(R.id.flexTimeChipGroup).addView(chip)

                    // Checked after addView because ChipGroup gives a generated id to a child that
                    // has none when the child is added, and check works by id.
                    if (selectedMinutesOffset != null &&
                        option.minuteOffSet == selectedMinutesOffset) {
                        view.findViewById<ChipGroup>(R.id.flexTimeChipGroup).check(chip.id)
                    }
                }

                view.findViewById<ChipGroup>(R.id.flexTimeChipGroup).apply {
                    visibility = View.VISIBLE
                }
            }
        } else {
            view.findViewById<ChipGroup>(R.id.flexTimeChipGroup).visibility = View.GONE
        }

        // paidBreak holds a count of minutes as a string, which is put into the n-minute template.
        if (shift.paidBreak != null) {
            view.findViewById<TextView>(R.id.paidBreakText).text =
                getPaidBreakText(shift.paidBreak)
            view.findViewById<TextView>(R.id.paidBreakText).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.paidBreakText).visibility = View.GONE
        }

        // The text is set only when a total wage exists. Otherwise the previous text stays.
        if (shift.hourlyTotalWage != null) {
            view.findViewById<TextView>(R.id.hourlyTotalWage).text =
                String.format(
                    res.string.perHour,
                    numberFormat.format(shift.hourlyTotalWage)
                )
        }

        // Private shifts get INVISIBLE here, which keeps the view's space and replaces the GONE
        // set by toggleEstimatedPay.
        view.findViewById<TextView>(R.id.hourlyTotalWage)
            .visibility = if (shift.isPrivate) View.INVISIBLE else View.VISIBLE

        val hourlyWage = shift.hourlyWage
        val bonusHourlyWage = shift.bonusHourlyWage

        // Needs both wages and a non-private shift. The template receives the base and bonus wages
        // as currency strings.
        if (hourlyWage != null && bonusHourlyWage != null && shift.isPrivate.not()) {
            view.findViewById<TextView>(R.id.hourlyWithBonus).text =
                String.format(
                    res.string.perHourWithBonus, numberFormat.format(
                        hourlyWage
                    ),
                    numberFormat.format(bonusHourlyWage)
                )

            view.findViewById<TextView>(R.id.hourlyWithBonus).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.hourlyWithBonus).visibility = View.GONE
        }

        // The reminder is shown while any test is still outstanding. Its wording depends on
        // whether the restriction records that this user claimed the shift.
        if (shift.allTestsPassed.not()) {
            handleBrandTrainingDisclaimer(
                view,
                shift.restriction == Restriction.SHIFT_SELF_CLAIMED,
                shift.testsDeadlineDate
            )
            view.findViewById<ConstraintLayout>(R.id.brandTrainingReminder).visibility = View.VISIBLE
        } else {
            view.findViewById<ConstraintLayout>(R.id.brandTrainingReminder).visibility = View.GONE
        }

        view.findViewById<ExpandableCardishView>(R.id.positionDetailsLayout).setContentView(
            ShiftHelpers.getPositionDetailsView(
                view.context,
                shift.positionTitle,
                shift.description
            )
        )

        if (shift.additionalNotes.isNullOrEmpty().not()) {
            view.findViewById<LinearLayout>(R.id.additionalNotesLayout).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.additionalNotes).text =
                shift.additionalNotes
        } else {
            view.findViewById<LinearLayout>(R.id.additionalNotesLayout).visibility = View.GONE
        }

        val notes = shift.location?.notes
        if (notes.isNullOrEmpty().not()) {
            view.findViewById<ExpandableCardishView>(R.id.locationNotesLayout).visibility = View.VISIBLE
            // Inflated with positionDetailsLayout only as the source of layout params and not
            // attached to it. It then becomes locationNotesLayout's content.
            val notesView = LayoutInflater.from(view.context)
                .inflate(
                    R.layout.card_location_notes,
                    requireView().findViewById<ExpandableCardishView>(R.id.positionDetailsLayout), false
                )

            view.findViewById<ExpandableCardishView>(R.id.locationNotesLayout).setContentView(notesView)
            val notesTextView = view.findViewById<ExpandableCardishView>(R.id.locationNotesLayout)
                .findViewById<TextView>(R.id.notes)

            // Location notes are parsed as HTML, so markup in them is shown as styled text.
            notesTextView.text = Html.fromHtml(notes)
        } else {
            view.findViewById<ExpandableCardishView>(R.id.locationNotesLayout).visibility = View.GONE
        }

        if (shift.uniformRequirements != null) {
            view.findViewById<ExpandableCardishView>(R.id.uniformRequirementsLayout).visibility =
                View.VISIBLE
            view.findViewById<ExpandableCardishView>(R.id.uniformRequirementsLayout)
                .setContentView(
                    ShiftHelpers.getUniformRequirementsView(
                        view.context,
                        shift.uniformRequirements,
                        res.string.xProvided,
                        res.string.beltRequired
                    )
                )
        } else {
            view.findViewById<ExpandableCardishView>(R.id.uniformRequirementsLayout).visibility =
                View.GONE
        }

        // Matches ViewWebsite navigation, which also ignores an empty URL.
        view.findViewById<Button>(R.id.websiteNavBtn)
            .isEnabled = shift.websiteUrl.isNullOrEmpty().not()
    }

    private fun handleBrandTrainingDisclaimer(
        view: View,
        isShiftSelfClaimed: Boolean,
        testsDeadlineDate: Date?
    ) {
        // A null deadline gives a null string, and an empty string is then put into whichever
        // template is used.
        val weekdayString: String? = testsDeadlineDate?.getWeekdayMonthDayAtTimeString()

        // A self-claimed shift gets the plain expiry text with the estimate note hidden. Otherwise
        // the styled text is used and the note is shown.
        if (isShiftSelfClaimed) {
            view.findViewById<TextView>(R.id.trainingExpirationText).text =
                String.format(res.string.trainingExpiresOnN, weekdayString.orEmpty())

            view.findViewById<TextView>(R.id.estimateBasedOnText).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.trainingExpirationText).text =
                this.getBrandTrainingExpirationSpan(view, weekdayString.orEmpty())

            view.findViewById<TextView>(R.id.estimateBasedOnText).visibility = View.VISIBLE
        }
    }

    private fun getBrandTrainingExpirationSpan(view: View, weekday: String): Spannable {
        // Gives every character except the last the Text_Medium_Light appearance, and the last
        // character pink and bold. For a 20-character result, indices 0 to 18 get the appearance
        // and index 19 gets the color and bold. The formatted text must not be empty, or sb.length
        // - 1 is negative.
        val fullString = String.format(res.string.trainingExpiresOnNAsterick, weekday)

        val sb = SpannableString(fullString)

        sb.setSpan(
            TextAppearanceSpan(view.context, R.style.Text_Medium_Light),
            0,
            sb.length - 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sb.setSpan(
            ForegroundColorSpan(res.color.floPinkMed),
            sb.length - 1,
            sb.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sb.setSpan(
            StyleSpan(Typeface.BOLD),
            sb.length - 1,
            sb.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return sb
    }

    private fun getPaidBreakText(paidBreak: String?): String? {
        // Null in gives null out. buildAndBindViews only calls this after checking that paidBreak
        // is non-null.
        return paidBreak?.let { minutes ->
            String.format(res.string.nMinutesPaidBreak, minutes)
        }
    }

    /**
     * Every shift alert goes through the one alertView, so a later call replaces the earlier
     * banner. The text color defaults to white.
     */
    private fun showAlert(
        view: View,
        color: Int,
        text: String,
        imageResource: Int,
        textColor: Int = Color.WHITE
    ) {
        view.findViewById<SnagAlertView>(R.id.alertView).apply {
            setBackgroundColor(color)
            setText(text)
            setTextColor(textColor)
            setImageResource(imageResource)
            show()
        }
    }

    private fun setAndShowCurrentSnackbar(message: String) {
        // currentSnackbar is recorded even when nothing is shown, so a later dismiss targets it.
        // userVisibleHint is true by default and is false for a page a pager keeps off screen, and
        // then the message is not shown.
        this.currentSnackbar = informationalSnackbar
        if (this.userVisibleHint ?: false) {
            informationalSnackbar.setText(message)
            informationalSnackbar.show()
        }
    }

    private fun showServerErrorSnackbar(
        errorType: ErrorType? = null,
        retryType: RetryType? = null
    ) {
        // Errors with a known meaning get a plain message without retry. The mapping is not one to
        // one: SHIFT_DROPPED shows the too-many-drops text, and both NEGATIVE_RATING and
        // ACCOUNT_INCORRECT_TIER show the unavailable text. A null error type goes to the else
        // branch.
        when (errorType) {
            ErrorType.NOT_AUTHORIZED -> setAndShowCurrentSnackbar(res.string.accountRestricted)
            ErrorType.WAITLIST_FULL -> setAndShowCurrentSnackbar(res.string.waitlistIsFull)
            ErrorType.ACCOUNT_INCORRECT_TIER -> setAndShowCurrentSnackbar(res.string.shiftUnavailable)
            ErrorType.AGE_REQUIREMENT -> setAndShowCurrentSnackbar(res.string.mustBe21)
            ErrorType.FIRST_SHIFT_REQUIRED -> setAndShowCurrentSnackbar(res.string.firstShiftAtCompanyRequired)
            ErrorType.NEGATIVE_RATING -> setAndShowCurrentSnackbar(res.string.shiftUnavailable)
            ErrorType.SCHEDULE_CONFLICT -> setAndShowCurrentSnackbar(res.string.scheduleConflict)
            ErrorType.SHIFT_CANCELLED -> setAndShowCurrentSnackbar(res.string.shiftHasBeenCancelled)
            ErrorType.SHIFT_DROPPED -> setAndShowCurrentSnackbar(res.string.tooManyDrops)
            ErrorType.SHIFT_SELF_CLAIMED -> setAndShowCurrentSnackbar(res.string.youHaveAlreadyClaimed)
            ErrorType.SHIFT_STARTED -> setAndShowCurrentSnackbar(res.string.alreadyPassed)
            ErrorType.W2_INCOMPLETE -> setAndShowCurrentSnackbar(res.string.w2Incomplete)
            ErrorType.SHIFT_DROPPED_WITH_BONUS -> setAndShowCurrentSnackbar(res.string.shiftDroppedWithBonus)
            ErrorType.SHIFT_OVERTIME -> setAndShowCurrentSnackbar(res.string.shiftOvertime)
            ErrorType.DEPOSIT_INFO_NEEDED -> setAndShowCurrentSnackbar(res.string.depositInfoNeeded)
            ErrorType.TOO_MANY_STRIKES -> setAndShowCurrentSnackbar(res.string.tooManyStrikes)
            ErrorType.SHIFT_TOO_SOON -> setAndShowCurrentSnackbar(res.string.shiftTooSoon)
            ErrorType.MUST_COMPLETE_ONBOARDING -> setAndShowCurrentSnackbar(String.format(res.string.mustCompleteOnboarding, RemoteConfig.getString("s_shifts_info_text_url")))
            else -> {
                // setAction replaces the listener on the reused snackbar each time, so the retry
                // always matches the latest failure. Without a retryType it fetches the shift
                // again.
                if (retryType == null) {
                    genericErrorSnackbar
                        .setAction(res.string.retry) {
                            this.events.onNext(ShiftDetailEvent.TapRetry(RetryType.FetchShift()))
                        }
                } else {
                    genericErrorSnackbar
                        .setAction(res.string.retry) {
                            this.events.onNext(ShiftDetailEvent.TapRetry(retryType))
                        }
                }

                this.currentSnackbar = genericErrorSnackbar
                // The same visibility check as setAndShowCurrentSnackbar applies. The retry action
                // is stored even when the snackbar stays hidden.
                if (this.userVisibleHint ?: false) {
                    genericErrorSnackbar.show()
                }
            }
        }
    }

    //endregion

    //region Resources Classes

    class Resources(context: Context) {
        /**
         * Each holder resolves all its values in its own constructor, so one Resources instance
         * reflects the configuration of the context it was given.
         */
        val string = Strings(context)
        val color = Colors(context)
        val transform = Transformations(context)
        val dimension = Dimensions(context)
        val drawable = Drawables(context)

        /**
         * Fields named with X, N or Y hold format templates that String.format fills at render
         * time. The others are used as they are.
         */
        class Strings(context: Context) {
            val claimThisShift: String = context.getString(R.string.claim_this_shift)
            val uploadDocument: String = context.getString(R.string.upload_document)
            val mustBe21: String = context.getString(R.string.you_must_be_21)
            val anotherWorkerClaimed: String =
                context.getString(R.string.shift_has_already_been_grabbed_by_someone_else)
            val youAreOnWaitlist: String = context.getString(R.string.you_are_on_waitlist)
            val firstShiftRequired: String = context.getString(R.string.first_shift_required)
            val firstShiftAtCompanyRequired: String =
                context.getString(R.string.first_shift_at_this_company_required)
            val accountRestricted: String = context.getString(R.string.account_restricted)
            val waitlistIsFull: String = context.getString(R.string.sorry_waitlist_is_full)
            val alreadyPassed: String = context.getString(R.string.already_passed)
            val shiftHasBeenCancelled: String = context.getString(R.string.shift_has_been_canceled)
            val congrats: String = context.getString(R.string.congrats)
            val youHaveAlreadyClaimed: String =
                context.getString(R.string.you_have_already_claimed_this_shift)
            val scheduleConflict: String = context.getString(R.string.schedule_conflict)
            val shiftDropped: String = context.getString(R.string.shift_dropped)
            val tooManyDrops: String = context.getString(R.string.too_many_drops)
            val w2Incomplete: String = context.getString(R.string.you_must_complete_your_w2_paperwork)
            val shiftUnavailable: String = context.getString(R.string.shift_unavailable)
            val shiftDroppedWithBonus: String =
                context.getString(R.string.this_shift_was_bonused_after_you_dropped_it)
            val shiftOvertime: String = context.getString(R.string.picking_up_shift_will_hit_overtime)
            val depositInfoNeeded: String = context.getString(R.string.you_will_need_to_add_your_bank_info)
            val tooManyStrikes: String = context.getString(R.string.your_account_has_too_many_strikes)
            val requiresCertification: String =
                context.getString(R.string.this_shift_requires_a_certification)
            val shiftTooSoon: String = context.getString(R.string.this_shift_is_too_close_to_start_time)
            val mustCompleteOnboarding = context.getString(R.string.must_complete_onboarding)
            val unknownAlertReason: String =
                context.getString(R.string.you_are_unable_to_pickup_this_shift)
            val beltRequired: String = context.getString(R.string.belt_required)

            val startsInXDays: String = context.getString(R.string.starts_in_x_days)
            val startsIn1Day: String = context.getString(R.string.starts_in_one_day)
            val startedX: String = context.getString(R.string.started_x)
            val startsX: String = context.getString(R.string.starts_x)

            val startsToday: String = context.getString(R.string.starts_today)

            val perHour: String = context.getString(R.string.per_hour)

            val perHourWithBonus: String = context.getString(R.string.per_hour_with_bonus)

            val xProvided: String = context.getString(R.string.x_provided)

            val mileAwayFromYou: String = context.getString(R.string.mile_away_from_you)

            val milesAwayFromYou: String = context.getString(R.string.miles_away_from_you)

            val businessRating: String = context.getString(R.string.location_rating)

            val networkConnection: String = context.getString(R.string.lost_internet_connection)

            val trainingExpiresOnN: String = context.getString(R.string.training_expires_on_n)
            val trainingExpiresOnNAsterick: String = context.getString(R.string.training_expires_on_n_asterick)
            val ohNo: String = context.getString(R.string.oh_no)
            val retry: String = context.getString(R.string.retry)
            val completeTraining: String = context.getString(R.string.complete_training)
            val reviewTraining: String = context.getString(R.string.review_training)
            val nMinutesPaidBreak: String = context.getString(R.string.n_minute_paid_break)

            val xOfYShiftsFilled: String = context.getString(R.string.x_of_y_shifts_filled)
        }

        /**
         * Colors are stored as resolved color ints, ready for setBackgroundColor, text colors and
         * spans.
         */
        class Colors(context: Context) {
            val floPinkLight = ContextCompat.getColor(context, R.color.floPinkLight)
            val floPinkMed = ContextCompat.getColor(context, R.color.floPinkMed)
            val redAlert = ContextCompat.getColor(context, R.color.alertRed)
            val greenAlert = ContextCompat.getColor(context, R.color.floGreenDark)
            val circleBorder = ContextCompat.getColor(context, R.color.loginInputNormal)
            val black80 = ContextCompat.getColor(context, R.color.black80)
            val white = ContextCompat.getColor(context, R.color.white)
            val yellowAlert = ContextCompat.getColor(context, R.color.floYellowLight)
            val gray90 = ContextCompat.getColor(context, R.color.gray90)
        }

        class Transformations(context: Context) {
            /**
             * A rounded-corner transform with 50dp corners and no border width, passed to
             * ShiftHelpers.handleManagerOnDuty.
             */
            val roundedTransform = RoundedTransformationBuilder()
                .borderColor(ContextCompat.getColor(context, R.color.loginInputNormal))
                .oval(false)
                .cornerRadiusDp(50F)
                .borderWidthDp(0F)
                .build()
        }

        /**
         * ContextCompat.getDrawable returns a nullable Drawable, so both fields have nullable
         * types.
         */
        class Drawables(context: Context) {
            val avatarPlaceholder = ContextCompat.getDrawable(context, R.drawable.ic_avatar_placeholder_large)
            val backArrow = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_white_24dp)
        }

        class Dimensions(context: Context) {
            /**
             * 2dp converted to pixels by dpToPixels, then passed to the logo's CircleTransform.
             */
            val borderRadiusInPixels = context.dpToPixels(2F)
        }
    }

    //endregion
}
