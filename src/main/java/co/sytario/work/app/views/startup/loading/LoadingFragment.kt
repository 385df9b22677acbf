/*
 * Shows the startup loading screen and reacts to each LoadingState the presenter emits.
 * renderState passes every state through three handlers in a fixed order. A Google Play failure
 * opens an error dialog. A matching activity result closes that dialog and sends
 * GooglePlayServicesFixed back through events. A finished remote config fetch hands control to
 * StartupActivity. errorDialog is the state shared by the failure and result handlers.
 */
package co.sytario.work.app.views.startup.loading

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders

import co.sytario.work.app.R
import co.sytario.work.app.views.startup.StartupActivity
import co.sytario.work.app.views.startup.models.ActivityResultState
import co.sytario.work.app.views.startup.models.GooglePlayConnectionState
import co.sytario.work.app.views.startup.models.LoadingEvent
import co.sytario.work.app.views.startup.models.LoadingResult
import co.sytario.work.app.views.startup.models.LoadingState
import co.sytario.work.app.views.startup.models.RemoteConfigFetchState

import com.coreyhorn.mvpiframework.views.MVIFragment
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Request code handed to the Play services error dialog; handleActivityResultState acts only on
 * results carrying this same code.
 */
const val PLAY_SERVICES_RESOLUTION_REQUEST = 1119

class LoadingFragment : MVIFragment<LoadingEvent, LoadingResult, LoadingState>() {

    /**
     * Holds whichever error dialog was shown last; the isInitialized check below covers the time
     * before any dialog has been assigned.
     */
    lateinit var errorDialog: Dialog

    override var lifecycleOwner: LifecycleOwner = this

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }

    override fun initialState(): LoadingState = LoadingState.loading()

    override fun presenterProvider(): LoadingPresenter {
        // Scoped to this fragment through ViewModelProviders, so repeated calls return the same
        // presenter while the fragment's ViewModel store lives.
        return ViewModelProviders.of(this).get(LoadingPresenter::class.java)
    }

    override fun setupViewBindings(view: View) {
        // nothing to bind
    }

    override fun renderState(view: View, state: LoadingState) {
        handleGooglePlayConnectionState(state.googlePlayConnectionState)
        handleActivityResultState(state.activityResultState)
        handleRemoteConfigFetchState(state.remoteConfigFetchState)
    }

    private fun handleGooglePlayConnectionState(googlePlayConnectionState: GooglePlayConnectionState) {
        // A dialog already showing stays the only one, so the one dismissed later is the one shown.
        if (googlePlayConnectionState is GooglePlayConnectionState.Failure && !(::errorDialog.isInitialized && errorDialog.isShowing)) {
            val availability = GoogleApiAvailability.getInstance()
            val connectionState = googlePlayConnectionState.connectionState

            if (availability.isUserResolvableError(connectionState)) {
                // Back press and outside touches cannot close this dialog, so the screen stays
                // blocked until the user goes through the resolution flow, which reports back with
                // PLAY_SERVICES_RESOLUTION_REQUEST.
                errorDialog = availability.getErrorDialog(
                    activity, connectionState, PLAY_SERVICES_RESOLUTION_REQUEST
                ).apply {
                    setCancelable(false)
                    setCanceledOnTouchOutside(false)
                    show()
                }
            } else {
                // not user resolvable, show a generic error
                showGooglePlayErrorDialog()
            }
        }
    }

    private fun handleActivityResultState(activityResultState: ActivityResultState) {
        if (activityResultState is ActivityResultState.Returned) {
            val activityResult = activityResultState.activityResult

            if (activityResult.requestCode == PLAY_SERVICES_RESOLUTION_REQUEST
                && activityResult.resultCode == Activity.RESULT_OK
            ) {
                // Relies on errorDialog having been assigned when the failure state was rendered
                // earlier.
                errorDialog.dismiss()

                // LoadingInteractor.eventToResult answers this event by starting the remote config
                // fetch.
                events.onNext(LoadingEvent.GooglePlayServicesFixed())
            }
        }
    }

    private fun showGooglePlayErrorDialog() {
        // context!! throws if the fragment is no longer attached when a failure is rendered.
        errorDialog = AlertDialog.Builder(context!!)
            .setTitle(getString(R.string.google_play_error))
            .setMessage(R.string.something_has_gone_wrong_with_play_services)
            .setPositiveButton("Ok") { _, _ ->
                errorDialog.dismiss()
            }.create()
        errorDialog.show()
    }

    private fun handleRemoteConfigFetchState(remoteConfigFetchState: RemoteConfigFetchState) {
        // Every state other than InProgress leads to swapFragment, not only a successful fetch;
        // the cast requires the host activity to be StartupActivity.
        if (remoteConfigFetchState !is RemoteConfigFetchState.InProgress) {
            // ready to go!
            (activity as StartupActivity).swapFragment()
        }
    }

}
