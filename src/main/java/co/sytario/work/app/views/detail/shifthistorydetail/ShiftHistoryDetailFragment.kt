/*
 * Shows the detail screen for one past shift as an MVI fragment: user actions become
 * HistoryDetailEvent values pushed into events, and each HistoryDetailState is drawn by
 * renderState. onCreate reads the shift id from the arguments and emits LoadShift. onViewCreated
 * resolves resources and wires the toolbar, the group list and the retry snackbar. renderState
 * then picks the alert banner, the loading, loaded or error look, and the network banner. On a
 * Loaded state buildViews fills each section from a ShiftHistoryDetailViewModel, with the private
 * helpers each setting one group of views.
 */
package co.sytario.work.app.views.detail.shifthistorydetail

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.utilities.CircleTransform
import co.sytario.work.app.views.custom.ExpandableCardishView
import co.sytario.work.app.views.custom.SnagAlertView
import co.sytario.work.app.views.custom.tags.TagChip
import co.sytario.work.app.views.custom.tags.TagChipBlurple
import co.sytario.work.app.views.custom.tags.TagChipInterface
import co.sytario.work.app.views.custom.tags.TagChipPink
import co.sytario.work.app.views.detail.GroupDisplayAdapter
import co.sytario.work.app.views.detail.GroupItem
import co.sytario.work.app.views.detail.ShiftHelpers
import co.sytario.work.app.views.detail.shiftdetail.Group
import co.sytario.work.app.views.shared.ShiftTagType

import com.coreyhorn.mvpiframework.views.MVIFragment
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE
import com.makeramen.roundedimageview.RoundedTransformationBuilder
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import java.text.NumberFormat
import java.util.concurrent.TimeUnit

/**
 * The type parameters tie the fragment to its event, result and state types. The presenter that
 * produces the states comes from presenterProvider.
 */
class ShiftHistoryDetailFragment : MVIFragment<HistoryDetailEvent, HistoryDetailResult, HistoryDetailState>() {

    /**
     * Set in onCreate from the "id" argument that newInstance writes, and read by the toolbar back
     * action. Because it is lateinit, reading it before onCreate has set it throws.
     */
    lateinit var shiftId: String
    /**
     * Supplies the fragment itself as the LifecycleOwner the base class asks for.
     */
    override var lifecycleOwner: LifecycleOwner = this

    /**
     * Created with the fragment and kept across renders. onViewCreated attaches it to the
     * horizontal group list, and showGroupInfo replaces its items.
     */
    private val groupAdapter = GroupDisplayAdapter()

    /**
     * Built in onViewCreated and shown or dismissed by renderState. As LENGTH_INDEFINITE it stays
     * up until a Loading or Loaded state dismisses it.
     */
    private lateinit var errorSnackbar: Snackbar

    /**
     * Holds the colors, strings, drawables, transformation and size the renders need, looked up
     * once per view creation rather than on each render. renderState and its helpers read it, so
     * onViewCreated must have run first.
     */
    private lateinit var res : Resources

    /**
     * Groups the lookups by kind. Each nested class resolves its values eagerly in its constructor
     * from the given context.
     */
    class Resources(context: Context) {
        val colors = Colors(context)
        val strings = Strings(context)
        val transforms = Transformations(context)
        val dimensions = Dimensions(context)
        val drawables = Drawables(context)

        class Colors(context: Context) {
            val black80 = ContextCompat.getColor(context, R.color.black80)
            val circleBorder = ContextCompat.getColor(context, R.color.loginInputNormal)
            val gray90 = ContextCompat.getColor(context, R.color.gray90)
            val floPinkLight = ContextCompat.getColor(context, R.color.floPinkLight)
            val redAlert = ContextCompat.getColor(context, R.color.alertRed)
            val greenAlert = ContextCompat.getColor(context, R.color.floGreenDark)
            val yellowAlert = ContextCompat.getColor(context, R.color.floYellowLight)
        }

        class Strings(context: Context) {
            val beltRequired = context.getString(R.string.belt_required)
            val markedAsNoShow = context.getString(R.string.marked_as_no_show)
            val networkConnection = context.getString(R.string.lost_internet_connection)
            val shiftHasBeenCancelled = context.getString(R.string.shift_has_been_canceled)
            val shiftCompleteHoursApproved = context.getString(R.string.shift_complete_hours_approved)
            val pendingManagerApproval = context.getString(R.string.pending_manager_approval)
            val perHour = context.getString(R.string.per_hour)
            val perHourWithBonus = context.getString(R.string.per_hour_with_bonus)
            val overtimeHours = context.getString(R.string.overtime_hours)
            val ohNo = context.getString(R.string.oh_no)
            val retry = context.getString(R.string.retry)
            val xHoursYMinutes = context.getString(R.string.x_hours_y_minutes)
            val xProvided = context.getString(R.string.x_provided)
            val hoursApprovedSubmitted = context.getString(R.string.hours_approved_submitted)
            val xOfYShiftsFilled = context.getString(R.string.x_of_y_shifts_filled)
        }

        class Transformations(context: Context) {
            /**
             * Picasso transformation passed to handleManagerOnDuty. It is rounded but not oval,
             * with 50dp corners and a 2dp border in the loginInputNormal color.
             */
            val roundedTransform: Transformation = RoundedTransformationBuilder()
                .borderColor(ContextCompat.getColor(context, R.color.loginInputNormal))
                .oval(false)
                .cornerRadiusDp(50f)
                .borderWidthDp(2f)
                .build()
        }

        class Dimensions(context: Context) {
            /**
             * Converts 2dp to pixels. It is used as the size argument of the company logo's
             * CircleTransform.
             */
            val borderRadiusInPixels = context.dpToPixels(2f)
        }

        class Drawables(context: Context) {
            val avatarPlaceholder = ContextCompat.getDrawable(context, R.drawable.ic_avatar_placeholder_large)
            val backArrow = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_white_24dp)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_shift_history_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come before any renderState call, since the alert, snackbar and build code all read
        // res.
        res = Resources(view.context)

        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            navigationIcon = res.drawables.backArrow

            setNavigationOnClickListener {
                // Back navigation asks the coordinator to hide the detail for this fragment's
                // shiftId.
                MainPagerActivityCoordinator.hideShiftHistoryDetail(shiftId)
            }
        }

        // Groups
        val groupRecyclerLayoutManager = LinearLayoutManager(context)
        // Horizontal, so group members scroll sideways in one row.
        groupRecyclerLayoutManager.orientation = RecyclerView.HORIZONTAL
        requireView().findViewById<RecyclerView>(R.id.groupDisplayRecyclerView).adapter = groupAdapter
        requireView().findViewById<RecyclerView>(R.id.groupDisplayRecyclerView).layoutManager = groupRecyclerLayoutManager

        // Error snackbar
        errorSnackbar = Snackbar.make(view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout), res.strings.ohNo, LENGTH_INDEFINITE)
            .setAction(res.strings.retry) { events.onNext(HistoryDetailEvent.Refresh()) }
            .setActionTextColor(res.colors.floPinkLight)
        // The snackbar's colour is set on its underlying view. Its Retry action emits the same
        // Refresh event as a swipe.
        errorSnackbar.view.setBackgroundColor(res.colors.black80)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, neither shiftId nor the load event is set, so the fragment is meant
        // to be made through newInstance.
        arguments?.let {
            shiftId = it.getString("id")
            // Loading is requested here in onCreate, before any view exists.
            events.onNext(HistoryDetailEvent.LoadShift(shiftId))
        }
    }

    override fun initialState(): HistoryDetailState {
        // Starts with no alert banner and the Loading state. The first render therefore shows the
        // progress bar and dismisses the error snackbar.
        return HistoryDetailState(AlertState.None(), ShiftLoadingState.Loading())
    }

    override fun presenterProvider(): ShiftHistoryDetailPresenter {
        // ViewModelProviders scopes the presenter to this fragment, so the same instance is
        // returned for it across configuration changes.
        return ViewModelProviders.of(this).get(ShiftHistoryDetailPresenter::class.java)
    }

    override fun setupViewBindings(view: View) {
        view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).apply {
            setOnRefreshListener {
                // Pull-to-refresh emits Refresh. renderState clears the spinner again on Loaded or
                // Error.
                events.onNext(HistoryDetailEvent.Refresh())
            }
        }
    }

    override fun renderState(view: View, state: HistoryDetailState) {

        // Maps each alert case to a banner colour, message and icon. Cancelled and NoShow are red
        // with an exclamation icon, and Paid is green with a checkmark. PendingManagerApproval and
        // HoursApproved are yellow with a pending icon and gray text. None hides the banner.
        when (state.alertState) {
            is AlertState.Cancelled -> {
                showAlert(
                    view,
                    res.colors.redAlert,
                    res.strings.shiftHasBeenCancelled,
                    R.drawable.ic_exclamation_alert
                )
            }
            is AlertState.Paid -> {
                showAlert(
                    view,
                    res.colors.greenAlert,
                    res.strings.shiftCompleteHoursApproved,
                    R.drawable.ic_confirmation_checkmark_alert
                )
            }
            is AlertState.NoShow -> {
                showAlert(
                    view,
                    res.colors.redAlert,
                    res.strings.markedAsNoShow,
                    R.drawable.ic_exclamation_alert
                )
            }
            is AlertState.PendingManagerApproval -> {
                showAlert(
                    view,
                    res.colors.yellowAlert,
                    res.strings.pendingManagerApproval,
                    R.drawable.ic_pending,
                    res.colors.gray90
                )
            }
            is AlertState.HoursApproved -> {
                showAlert(
                    view,
                    res.colors.yellowAlert,
                    res.strings.hoursApprovedSubmitted,
                    R.drawable.ic_pending,
                    res.colors.gray90
                )
            }
            is AlertState.None -> {
                view.findViewById<SnagAlertView>(R.id.alertView).hide()
            }
        }.exhaustive

        // Loading shows the progress bar and dismisses any error snackbar. Loaded and Error both
        // set it INVISIBLE, which keeps its layout space, and stop the swipe spinner.
        when (state.shiftLoadingState) {
            is ShiftLoadingState.Loading -> {
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = VISIBLE
                errorSnackbar.dismiss()
            }
            is ShiftLoadingState.Loaded -> {
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = INVISIBLE
                view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                // Only a Loaded state carries the shift, so this is the one place buildViews runs.
                buildViews(view, state.shiftLoadingState.shift)
                errorSnackbar.dismiss()
            }
            is ShiftLoadingState.Error -> {
                view.findViewById<ProgressBar>(R.id.progressBar).visibility = INVISIBLE
                view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                // Shows the indefinite snackbar whose Retry action sends Refresh.
                errorSnackbar.show()
            }
        }

        // The network banner is a separate view from the status alert, so both can show at once.
        if (state.connectivityAlertVisible) {
            showNetworkAlert(view)
        } else {
            view.findViewById<SnagAlertView>(R.id.detailNetworkAlert).hide()
        }
    }

    /**
     * Writes one loaded shift into the layout, section by section. Several optional sections are
     * set to GONE when their data is empty or null. The tag chip group, the group card and the
     * feedback block are made visible here but never hidden.
     */
    private fun buildViews(view: View, shift: ShiftHistoryDetailViewModel) {

        //Company Logo
        if (shift.logoUrl.isNotEmpty()) {
             // Picasso loads the logo asynchronously and crops it to a circle with a bordered
             // edge. fit() resizes it to the ImageView's measured size.
             Picasso.with(activity)
                .load(shift.logoUrl)
                .transform(CircleTransform(res.colors.circleBorder, res.dimensions.borderRadiusInPixels))
                .fit()
                .into(view.findViewById<ImageView>(R.id.shiftIcon))
        } else {
            view.findViewById<ImageView>(R.id.shiftIcon).visibility = GONE
        }

        // Formats money in the device's default locale; for example, 17.5 becomes $17.50 in a US
        // locale.
        val currencyFormatter = NumberFormat.getCurrencyInstance()

        view.findViewById<TextView>(R.id.shiftTitle).text = "${shift.positionTitle} @ ${shift.companyName}"
        view.findViewById<TextView>(R.id.locationName).text = shift.locationName
        view.findViewById<TextView>(R.id.address).text = shift.address

        // Existing chips are removed first so that a re-render with tags does not append
        // duplicates.
        if (shift.tags != null && shift.tags.isNotEmpty()) {
            view.findViewById<ChipGroup>(R.id.tagChipGroup).removeAllViews()

            view.findViewById<ChipGroup>(R.id.tagChipGroup).visibility = VISIBLE

            shift.tags.forEach { sTag ->
                val tagChip: TagChipInterface = when (sTag.type) {
                    // Group tags and great-first-shift tags get their own chip styles; any other
                    // type uses the plain TagChip.
                    ShiftTagType.GROUP -> TagChipBlurple(view.findViewById<ChipGroup>(R.id.tagChipGroup).context)
                    ShiftTagType.GREAT_FIRST_SHIFT -> TagChipPink(view.findViewById<ChipGroup>(R.id.tagChipGroup).context)
                    else -> TagChip(view.findViewById<ChipGroup>(R.id.tagChipGroup).context)
                }
                tagChip.text = sTag.value
                // The cast relies on each chip implementation being a LinearLayout so it can be
                // added to the ChipGroup.
                view.findViewById<ChipGroup>(R.id.tagChipGroup).addView(tagChip as LinearLayout)
            }
        }

        // Time/pay info
        view.findViewById<TextView>(R.id.date).text = shift.date.getDayAndMonthString()

        view.findViewById<TextView>(R.id.startTime).text = shift.requestedStartTime.getTimeString()
        view.findViewById<TextView>(R.id.endTime).text = shift.requestedEndTime.getTimeString()
        // toHours truncates, so 150 minutes gives 2 hours, and the remainder 150 % 60 gives 30
        // minutes; both fill xHoursYMinutes.
        val durationHours = TimeUnit.MINUTES.toHours(shift.requestedDurationInMinutes.toLong()).toInt()
        val durationMinutesLeft = shift.requestedDurationInMinutes % 60

        view.findViewById<TextView>(R.id.requestedDuration).text = String.format(res.strings.xHoursYMinutes, durationHours, durationMinutesLeft)

        val actualStartTime = shift.actualStartTime
        val actualEndTime = shift.actualEndTime

        // Both times are smart-cast to non-null inside this block. The actual duration uses the
        // same hour and minute split as the requested one.
        if (actualStartTime != null && actualEndTime != null) {
            view.findViewById<TextView>(R.id.actualStartTime).text = actualStartTime.getTimeString()
            view.findViewById<TextView>(R.id.actualEndTime).text = actualEndTime.getTimeString()

            val actualDurationHours = TimeUnit.MINUTES.toHours(shift.actualDurationInMinutes.toLong()).toInt()
            val actualDurationMinutesLeft = shift.actualDurationInMinutes % 60

            view.findViewById<TextView>(R.id.actualDuration).text = String.format(res.strings.xHoursYMinutes, actualDurationHours, actualDurationMinutesLeft)
        }

        // The row shows only with both actual times, as filled above.
        val actualHoursWorked = actualStartTime != null && actualEndTime != null
        toggleHoursWorked(view, actualHoursWorked)

        view.findViewById<TextView>(R.id.totalPay).text = currencyFormatter.format(shift.totalPay)

        // A var because the bonus is folded in: a 15.00 base with a 2.00 bonus shows 17.00 per
        // hour on the total line.
        var hourlyWage = shift.hourlyWage

        val bonusHourlyWage = shift.bonusHourlyWage
        if (bonusHourlyWage != null) {
            hourlyWage += bonusHourlyWage
        }

        view.findViewById<TextView>(R.id.hourlyTotalWage).text = String.format(res.strings.perHour, currencyFormatter.format(hourlyWage))
        // The breakdown line shows only when there is a bonus, listing the base rate and the bonus
        // separately, e.g. 15.00 and 2.00.
        if (bonusHourlyWage == null) {
            view.findViewById<TextView>(R.id.hourlyWithBonus).visibility = GONE
        } else {
            view.findViewById<TextView>(R.id.hourlyWithBonus).text = String.format(res.strings.perHourWithBonus, currencyFormatter.format(shift.hourlyWage), currencyFormatter.format(bonusHourlyWage))
            view.findViewById<TextView>(R.id.hourlyWithBonus).visibility = VISIBLE
        }
        // hourlyTotalPay is shown as the view model gives it; it is not computed from the rates
        // here.
        view.findViewById<TextView>(R.id.hourlyTotalPay).text = currencyFormatter.format(shift.hourlyTotalPay)

        // Overtime
        val overtimeIsVisible = shift.overtimeMinutes > 0

        // The texts are set only when overtime exists. changeOvertimeVisibility then shows or
        // hides the whole overtime block, divider included.
        if (overtimeIsVisible) {
            view.findViewById<TextView>(R.id.overtimeHourlyPay).text = String.format(res.strings.perHour, currencyFormatter.format(shift.overtimeRate))
            // The overtimeHours format string receives the raw overtimeMinutes count.
            view.findViewById<TextView>(R.id.overtimeHours).text = String.format(res.strings.overtimeHours, shift.overtimeMinutes)
            view.findViewById<TextView>(R.id.overtimeTotalPay).text = currencyFormatter.format(shift.overtimeWage)
        }

        changeOvertimeVisibility(view, overtimeIsVisible)

        // Position details
        view.findViewById<ExpandableCardishView>(R.id.positionDetailsLayout).apply {
            // The content is rebuilt on each render by ShiftHelpers from the position title and
            // details.
            setContentView(ShiftHelpers.getPositionDetailsView(view.context, shift.positionTitle, shift.positionDetails))
        }

        // Additional notes
        view.findViewById<ExpandableCardishView>(R.id.additionalNotesLayout).apply {
            // The notes card is inflated and filled before the emptiness check, so it is attached
            // even when the card ends up hidden.
            setContentView(getAdditionalNotesView(view.context, shift.additionalNotes))
        }

        if (shift.additionalNotes.isNotEmpty()) {
            view.findViewById<ExpandableCardishView>(R.id.additionalNotesLayout).visibility = VISIBLE
            // Sets the same notes text again through the fragment's view, which finds the TextView
            // inside the card just attached.
            view.findViewById<TextView>(R.id.additionalNotes).text = shift.additionalNotes
        } else {
            view.findViewById<ExpandableCardishView>(R.id.additionalNotesLayout).visibility = GONE
        }

        // Location notes
        if (shift.locationNotes.isNotEmpty()) {
            view.findViewById<ExpandableCardishView>(R.id.locationNotesLayout).visibility = VISIBLE
            // Inflated anew on each render with no parent. The notes text is then found inside the
            // card by id.
            view.findViewById<ExpandableCardishView>(R.id.locationNotesLayout).setContentView(LayoutInflater.from(view.context).inflate(R.layout.card_location_notes, null, false))
            view.findViewById<ExpandableCardishView>(R.id.locationNotesLayout).findViewById<TextView>(R.id.notes).text = shift.locationNotes
        } else {
            view.findViewById<ExpandableCardishView>(R.id.locationNotesLayout).visibility = GONE
        }

        // Uniform requirements
        if (shift.uniformRequirements != null) {
            view.findViewById<ExpandableCardishView>(R.id.uniformRequirementsLayout).visibility = VISIBLE
            // ShiftHelpers builds the uniform view from the requirements, given the xProvided and
            // beltRequired strings.
            view.findViewById<ExpandableCardishView>(R.id.uniformRequirementsLayout).setContentView(ShiftHelpers.getUniformRequirementsView(
                    view.context, shift.uniformRequirements, res.strings.xProvided, res.strings.beltRequired
            ))
        } else {
            view.findViewById<ExpandableCardishView>(R.id.uniformRequirementsLayout).visibility = GONE
        }

        // Location contact info
        ShiftHelpers.handleManagerOnDuty(
            true, view, shift.managerOnDuty, shift.manager, shift.locationPhone,
            res.transforms.roundedTransform,  res.drawables.avatarPlaceholder
        )

        // Groups
        showGroupInfo(view, shift.groupInfo)

        // Manager feedback
        val feedback = shift.managerFeedback
        // The feedback block is shown only when feedback is non-null and non-empty.
        if (feedback != null && feedback.isNotEmpty()) {
            view.findViewById<LinearLayout>(R.id.shiftFeedbackBlock).visibility = VISIBLE
            view.findViewById<TextView>(R.id.shiftFeedback).text = feedback
        }
    }

    /**
     * Styles and shows the network banner each time it is needed, using the same dark background
     * as the error snackbar.
     */
    private fun showNetworkAlert(view: View) {
        val networkAlert = view.findViewById<SnagAlertView>(R.id.detailNetworkAlert)
        networkAlert.setBackgroundColor(res.colors.black80)
        networkAlert.setText(res.strings.networkConnection)
        networkAlert.setImageResource(R.drawable.ic_exclamation_alert)
        networkAlert.show()
    }

    /**
     * Shows or hides the label, both actual times, the actual duration and the caret together.
     * GONE removes them from the layout instead of leaving a gap.
     */
    private fun toggleHoursWorked(view: View, visible: Boolean) {
        val visibility = if (visible) { VISIBLE } else { GONE }
        view.findViewById<TextView>(R.id.hoursWorkedLabel).visibility = visibility
        view.findViewById<TextView>(R.id.actualStartTime).visibility = visibility
        view.findViewById<TextView>(R.id.actualEndTime).visibility = visibility
        view.findViewById<TextView>(R.id.actualDuration).visibility = visibility
        view.findViewById<ImageView>(R.id.shiftTimeCaret).visibility = visibility
    }

    /**
     * Inflates the notes card without attaching it; the caller hands it to the expandable card.
     */
    private fun getAdditionalNotesView(context: Context, notes: String): View {
        val layout = LayoutInflater.from(context).inflate(R.layout.card_additional_notes, null, false)
        layout.findViewById<TextView>(R.id.additionalNotes).text = notes

        return layout
    }

    /**
     * Sets every banner property before show(). The text defaults to white, which the two yellow
     * alerts override with gray.
     */
    private fun showAlert(view: View, color: Int, text: String, imageResource: Int, textColor: Int = Color.WHITE) {
        val alertView = view.findViewById<SnagAlertView>(R.id.alertView)
        alertView.setBackgroundColor(color)
        alertView.setText(text)
        alertView.setTextColor(textColor)
        alertView.setImageResource(imageResource)
        alertView.show()
    }

    private fun showGroupInfo(view: View, group: Group?) {
        // With no group, or with null or empty members, the method returns before touching the
        // group card, leaving its visibility unchanged.
        if (group == null) {
            return
        }

        val members = group.groupMembers

        if (members.isNullOrEmpty()) {
            return
        }

        // For example, 3 filled of 5 gives the xOfYShiftsFilled text with 3 and 5.
        view.findViewById<TextView>(R.id.shiftsFilled).text = String.format(res.strings.xOfYShiftsFilled, group.filledCount, group.groupCount)

        groupAdapter.setItems(members.map {
            // A null picture becomes an empty string, so each GroupItem gets a non-null value.
            GroupItem(it.picture ?: "", it.displayName)
        })

        view.findViewById<ConstraintLayout>(R.id.groupCard).visibility = VISIBLE
    }

    /**
     * Toggles the six overtime views as one unit, the divider included.
     */
    private fun changeOvertimeVisibility(view: View, isVisible: Boolean) {
        val visibility = if (isVisible) { VISIBLE } else { GONE }

        view.findViewById<View>(R.id.payDivider).visibility = visibility
        view.findViewById<TextView>(R.id.overtimePayLabel).visibility = visibility
        view.findViewById<TextView>(R.id.overtimeHourlyPay).visibility = visibility
        view.findViewById<TextView>(R.id.overtimeHours).visibility = visibility
        view.findViewById<TextView>(R.id.overtimeTotalPay).visibility = visibility
        view.findViewById<TextView>(R.id.overtimeInfo).visibility = visibility
    }

    companion object {
        /**
         * Stores the id under the "id" key that onCreate reads. The two keys must match for
         * shiftId to be set and the load event to fire.
         */
        fun newInstance(shiftId: String) : ShiftHistoryDetailFragment  {
            val bundle = Bundle()
            bundle.putString("id", shiftId)
            val fragment = ShiftHistoryDetailFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
