/*
 * Shows a paged list of past shift payments under an earnings header, driven by an MVI loop.
 * Swipes, adapter clicks, scroll thresholds and snackbar actions are pushed into `events`, and
 * each state from the presenter is drawn by renderState, which splits it among handlers for
 * navigation, list loading, earnings and snackbars. One-shot effects such as navigation and
 * snackbars are acknowledged with an event sent back. The adapter, scroll listener and layout
 * manager live with the fragment rather than its view, so onCreate must run before onViewCreated.
 * Loaded items and the page index go into the saved-state bundle and are restored on recreation.
 */
package co.sytario.work.app.views.shifthistory

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.sytario.work.app.R
import co.sytario.work.app.extensions.launchCustomTab
import co.sytario.work.app.services.coordinators.MainPagerActivityCoordinator
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.utilities.EndlessRecyclerViewScrollListener

import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.views.MVIFragment
import com.google.android.material.snackbar.Snackbar

import java.text.DecimalFormatSymbols
import java.text.NumberFormat

import kotlinx.android.parcel.Parcelize
import kotlinx.android.synthetic.main.fragment_shift_history.view.*

class ShiftHistoryFragment : MVIFragment<ShiftHistoryEvent, ShiftHistoryResult, ShiftHistoryState>() {

    // Built in onCreate from the fragment's context; using it earlier throws because it is
    // lateinit.
    private lateinit var res: Resources

    // Wraps res.layoutManager. Its currentPage is what onSaveInstanceState stores as pageIndex.
    private lateinit var endlessScrollListener: EndlessRecyclerViewScrollListener

    override var lifecycleOwner: LifecycleOwner = this

    // Created with the fragment, so its items survive view recreation and are reattached to each
    // new list in onViewCreated.
    private val paymentItemAdapter = ShiftHistoryAdapter()

    private val KEY_RECYCLERVIEW_STATE = "key_recyclerview_state"
    private var snackbar: Snackbar? = null

    override fun initialState(): ShiftHistoryState {
        return ShiftHistoryState.initial()
    }

    override fun presenterProvider(): ShiftHistoryPresenter {
        // Scoped to this fragment through ViewModelProviders, so the same presenter instance comes
        // back across configuration changes.
        return ViewModelProviders.of(this)[ShiftHistoryPresenter::class.java]
    }

    // Runs for every emitted state, and a state can be drawn more than once, so each handler must
    // tolerate a repeat of the same slice.
    override fun renderState(view: View, state: ShiftHistoryState) {
        handleNavState(view, state.navState)
        handleHistoryLoadingState(view, state.historyLoadingState, state.finishedPaging, state.accountTabActiveState)
        handleEarningsState(view, state.headerState, state.earningsLoadingState, state.accountTabActiveState)
        handleSnackbarState(view, state.snackbarState, state.accountTabActiveState)
    }

    // === State Handling =======================================================================================================

    private fun handleNavState(view: View, navState: NavState) {
        // After acting on a navigation state, Navigated is sent back so the presenter can clear
        // the request and a later render does not navigate twice.
        when (navState) {
            is NavState.None -> {
            }
            is NavState.ShiftHistoryDetail -> {
                MainPagerActivityCoordinator.showShiftHistoryDetail(navState.id)
                events.onNext(ShiftHistoryEvent.Navigated())
            }
            is NavState.ShowPaychex -> {
                // The URL comes from remote config under the key "s_paychex_url" and opens in a
                // custom tab.
                view.context.launchCustomTab(RemoteConfig.getString("s_paychex_url"))
                events.onNext(ShiftHistoryEvent.Navigated())
            }
        }
    }

    // Every state except HistoryLoading stops the swipe-refresh spinner.
    private fun handleHistoryLoadingState(view: View, historyLoadingState: HistoryLoadingState, pagingFinished: Boolean, accountTabActive: Boolean) {
        when (historyLoadingState) {
            is HistoryLoadingState.HistoryLoading -> {
            }
            is HistoryLoadingState.Loaded -> {
                view.swipeRefreshLayout.isRefreshing = false

                // Page counting starts over on each full load, so a refresh pages again from the
                // start. Re-adding the listener undoes an earlier clear after paging finished; it
                // is removed first, so later renders of the same load add it only once.
                endlessScrollListener.resetState()
                view.rcyHistory.removeOnScrollListener(endlessScrollListener)
                view.rcyHistory.addOnScrollListener(endlessScrollListener)
                buildAndBindListItemViews(view, historyLoadingState.history)
            }
            is HistoryLoadingState.Error -> {
                view.swipeRefreshLayout.isRefreshing = false
            }
            is HistoryLoadingState.PageError -> {
                view.swipeRefreshLayout.isRefreshing = false
            }
            is HistoryLoadingState.LoadedAdditionalResults -> {
                view.swipeRefreshLayout.isRefreshing = false
                paymentItemAdapter.setItems(historyLoadingState.history.payments)
            }
        }
        // Once paging is finished, every scroll listener on the list is removed, so no further
        // PageThresholdReached events fire until a later Loaded state adds the endless listener
        // back.
        if(pagingFinished) {
            view.rcyHistory.clearOnScrollListeners()
        }
    }

    private fun handleEarningsState(view: View, headerState: HeaderState, earningsLoadingState: EarningsLoadingState, accountTabActive: Boolean) {
        when (earningsLoadingState) {
            is EarningsLoadingState.EarningsLoading -> {
            }
            is EarningsLoadingState.Loaded -> {
                view.swipeRefreshLayout.isRefreshing = false

                // The header is rebuilt only when earnings are Loaded; a header change alone
                // redraws nothing until a render arrives with earnings Loaded.
                buildAndBindEarningsViews(earningsLoadingState.earnings, headerState)
            }
            is EarningsLoadingState.Error -> {
                view.swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    private fun handleSnackbarState(view: View, snackbarState: SnackbarState, accountTabActive: Boolean) {
        when (snackbarState) {
            is SnackbarState.None -> {
            }
            is SnackbarState.ShiftHistoryError -> {
                // The retry action differs by page: a failed first page retries with TapRetry, and
                // a failed later page retries with ForcePageAttempt.
                if (snackbarState.firstPage) {
                    showInitialLoadErrorSnackbar(view, accountTabActive)
                } else {
                    showPageErrorSnackbar(view, accountTabActive)
                }
            }
            is SnackbarState.VensureError -> {
                showVensureError(view, accountTabActive, snackbarState.message)
            }
        }
    }

    private fun buildAndBindEarningsViews(
            earnings: EarningsViewModel,
            headerState: HeaderState
    ) {
        val format = NumberFormat.getCurrencyInstance()
        val currencyAmount =
                when (headerState) {
                    is HeaderState.ThirtyDay -> format.format(earnings.thirtyDay)
                    is HeaderState.Ytd -> format.format(earnings.ytd)
                    is HeaderState.AllTime -> format.format(earnings.total)
                }
        // Whole and fractional parts of the formatted amount are shown separately, split at the
        // locale's decimal separator. For example, "$1,234.56" gives dollars "$1,234" and cents
        // "56"; an amount with no fractional part gives empty cents.
        val decimalSeparator = DecimalFormatSymbols.getInstance().monetaryDecimalSeparator
        val dollars = currencyAmount.split(decimalSeparator)[0]
        val cents = currencyAmount.split(decimalSeparator).getOrElse(1) { "" }

        // The label and the index below are chosen by the same three-way switch on headerState, so
        // they always agree.
        val timeFrame =
                when (headerState) {
                    is HeaderState.ThirtyDay -> res.strings.thirtyDay
                    is HeaderState.Ytd -> res.strings.ytd
                    is HeaderState.AllTime -> res.strings.allTime
                }

        val timeFrameIndex = when (headerState) {
            is HeaderState.ThirtyDay -> THIRTY_DAY
            is HeaderState.Ytd -> YTD
            is HeaderState.AllTime -> ALL_TIME
        }

        // The header travels through the adapter, which draws it as part of the list.
        paymentItemAdapter.setHeaderState(
                ShiftHistoryHeaderState(
                        dollars,
                        cents,
                        timeFrame,
                        timeFrameIndex
                ))
    }

    // Handles a full load. It replaces the adapter items and then shows either the list or the
    // empty-state view, never both.
    private fun buildAndBindListItemViews(
            view: View,
            history: ShiftHistoryViewModel
    ) {
        paymentItemAdapter.setItems(history.payments)

        // For example, a load with zero payments hides rcyHistory and shows emptyState. One
        // payment reverses that.
        if (history.payments.isEmpty()) {
            view.emptyState.visibility = View.VISIBLE
            view.rcyHistory.visibility = View.GONE
        } else {
            view.emptyState.visibility = View.GONE
            view.rcyHistory.visibility = View.VISIBLE
        }
    }

    // === Life Cycle ===========================================================================================================

    override fun onDestroy() {
        // Dismisses any snackbar still held before the fragment is destroyed.
        snackbar?.dismiss()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The shared layout manager leaves the old list, so a new view's list can take it.
        view?.rcyHistory?.layoutManager = null
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // context!! needs the fragment to be attached, which holds during onCreate.
        res = Resources(context!!)
        // The listener reads the same layout manager the list is given in onViewCreated, so its
        // scroll position checks match what is on screen.
        endlessScrollListener = object : EndlessRecyclerViewScrollListener(res.layoutManager) {
            // All arguments are ignored; only the threshold signal reaches the presenter, which
            // decides what page to fetch.
            override fun onLoadMore(pageIndex: Int, totalItemsCount: Int, excludeShiftIds: List<String>, view: RecyclerView?) {
                events.onNext(ShiftHistoryEvent.PageThresholdReached())
            }
        }
        // On recreation the saved items go back into the adapter, and the listener is set to the
        // saved page and item count. For example, page 2 with 40 items resumes from page 2 and 40
        // rather than from zero.
        if (savedInstanceState != null) {
            // The !! throws if the bundle lacks this key; onSaveInstanceState always writes it.
            val recyclerViewState = savedInstanceState.getParcelable<RecyclerViewState>(KEY_RECYCLERVIEW_STATE)!!
            paymentItemAdapter.setShiftHistoryItems(recyclerViewState.shiftHistoryItems)
            endlessScrollListener.setState(recyclerViewState.pageIndex, recyclerViewState.shiftHistoryItems.size, emptyList())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is not attached to the container here; the fragment machinery adds it.
        return inflater.inflate(R.layout.fragment_shift_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each new view gets the same adapter and layout manager. The layout manager is free again
        // because onDestroyView detached it from the old list.
        view.rcyHistory.adapter = paymentItemAdapter
        view.rcyHistory.layoutManager = res.layoutManager
        requireView().toolbar.navigationIcon = res.drawables.backArrow
        requireView().toolbar.setNavigationOnClickListener {
            // The back arrow closes this screen through the coordinator instead of popping a back
            // stack here.
            MainPagerActivityCoordinator.hideShiftHistory()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Items are copied into a fresh ArrayList, matching the ArrayList type RecyclerViewState
        // declares for its parcelable field.
        outState.putParcelable(KEY_RECYCLERVIEW_STATE, RecyclerViewState(endlessScrollListener.currentPage,
                ArrayList(paymentItemAdapter.getItems())))
    }

    override fun setupViewBindings(view: View) {
        view.swipeRefreshLayout.setOnRefreshListener {
            events.onNext(ShiftHistoryEvent.SwipeToRefresh())
        }
        // Each adapter click type maps to exactly one event. The subscription is tied to
        // `disposables` through disposeWith.
        paymentItemAdapter.historyClicks().map {
            when (it) {
                is ShiftHistoryClick.ThirtyDay -> ShiftHistoryEvent.TapThirtyDays()
                is ShiftHistoryClick.YearToDate -> ShiftHistoryEvent.TapYtd()
                is ShiftHistoryClick.AllTime -> ShiftHistoryEvent.TapAllTime()
                is ShiftHistoryClick.PayChex -> ShiftHistoryEvent.TapVensure()
                is ShiftHistoryClick.Shift -> ShiftHistoryEvent.TapPayment(it.id)
            }
        }.subscribe {
            events.onNext(it)
        }.disposeWith(disposables)
    }

    // === Misc =================================================================================================================

    @Parcelize
    data class RecyclerViewState(
            val pageIndex: Int,
            val shiftHistoryItems: ArrayList<ShiftHistoryItem>
    ) : Parcelable

    private fun showPaymentDetailSnackbar(view: View, accountTabActive: Boolean) {
        // Shows the snackbar only while the fragment is user-visible and the account tab is
        // active. SnackbarShown is sent only when the snackbar is actually shown.
        if (userVisibleHint && accountTabActive) {
            val text = res.strings.comingSoon
            val snackbar: Snackbar = Snackbar.make(view.shiftHistoryCoordinatorLayout, text, Snackbar.LENGTH_LONG)
            snackbar.view.setBackgroundColor(res.colors.black80)
            snackbar.setActionTextColor(res.colors.floPinkLight)
            snackbar.show()
            events.onNext(ShiftHistoryEvent.SnackbarShown())
        }
    }

    private fun showInitialLoadErrorSnackbar(view: View, accountTabActive: Boolean) {
        // Same guard as above. If it fails, nothing is shown and no SnackbarShown event is sent.
        if (userVisibleHint && accountTabActive) {
            val snackbar = Snackbar.make(view.shiftHistoryCoordinatorLayout, res.strings.ohNo, Snackbar.LENGTH_LONG)
            snackbar.view.setBackgroundColor(res.colors.black80)
            snackbar.setAction(res.strings.retry) {
                events.onNext(ShiftHistoryEvent.TapRetry())
            }
            snackbar.setActionTextColor(res.colors.floPinkLight)
            snackbar.show()
            events.onNext(ShiftHistoryEvent.SnackbarShown())
        }
    }

    private fun showPageErrorSnackbar(view: View, accountTabActive: Boolean) {
        if (userVisibleHint && accountTabActive) {
            val snackbar = Snackbar.make(view.shiftHistoryCoordinatorLayout, res.strings.ohNo, Snackbar.LENGTH_LONG)
            snackbar.view.setBackgroundColor(res.colors.black80)
            snackbar.setAction(res.strings.retry) {
                events.onNext(ShiftHistoryEvent.ForcePageAttempt())
            }
            snackbar.setActionTextColor(res.colors.floPinkLight)
            snackbar.show()
            events.onNext(ShiftHistoryEvent.SnackbarShown())
        }
    }

    private fun showVensureError(view: View, accountTabActive: Boolean, message: String?) {
        if (userVisibleHint && accountTabActive) {
            // A null or empty message falls back to the generic ohNo string, so "" shows ohNo
            // while "Server busy" is shown as is. This snackbar has no retry action.
            val snackbar = Snackbar.make(view.shiftHistoryCoordinatorLayout, message.takeUnless { it.isNullOrEmpty() }
                    ?: res.strings.ohNo, Snackbar.LENGTH_LONG)
            snackbar.view.setBackgroundColor(res.colors.black80)
            snackbar.show()
            events.onNext(ShiftHistoryEvent.SnackbarShown())
        }
    }

    // Looks up strings, colors and the back icon once per fragment. It also holds the single
    // LinearLayoutManager shared by the list and the scroll listener, which is why onDestroyView
    // must detach it from the old list.
    private class Resources(context: Context) {
        val strings = Strings(context)
        val colors = Colors(context)
        val drawables = Drawables(context)
        val layoutManager = LinearLayoutManager(context)

        class Strings(context: Context) {
            val thirtyDay: String = context.getString(R.string.earnings_last_30_days)
            val ytd: String = context.getString(R.string.earnings_ytd_shift_history)
            val allTime: String = context.getString(R.string.total_earnings_shift_history)
            val comingSoon: String = context.getString(R.string.coming_soon)
            val ohNo: String = context.getString(R.string.oh_no)
            val retry: String = context.getString(R.string.retry)
        }

        class Colors(context: Context) {
            val black80 = ContextCompat.getColor(context, R.color.black80)
            val floPinkLight = ContextCompat.getColor(context, R.color.floPinkLight)
        }

        class Drawables(context: Context) {
            /**
             * May be null, in which case the toolbar shows no navigation icon.
             */
            val backArrow: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_arrow_back_white_24dp)
        }
    }

    companion object {
        /**
         * Takes no arguments; the fragment reads no arguments bundle, and its state comes from the
         * presenter.
         */
        fun newInstance(): ShiftHistoryFragment {
            return ShiftHistoryFragment()
        }
    }
}
