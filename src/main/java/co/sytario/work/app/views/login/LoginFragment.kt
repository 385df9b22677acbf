/*
 * Runs the login screen as the view layer of an MVI loop. Clicks on the screen's buttons become
 * LoginEvent objects pushed into `events`, the LoginPresenter from ViewModelProviders turns them
 * into LoginState, and renderState applies each state to the widgets. One-shot parts of a state
 * (snackbar outcome, navigation, video resize) are acknowledged by sending an event back after
 * they are handled. The fragment also keeps two values across recreation: the dashboard-on-success
 * flag and the looping intro video's playback position.
 */
package co.sytario.work.app.views.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders

import co.sytario.work.app.R
import co.sytario.work.app.extensions.launchCustomTab
import co.sytario.work.app.services.Services
import co.sytario.work.app.views.custom.SnagAlertView
import co.sytario.work.app.views.custom.TextureVideoView
import co.sytario.work.app.views.login.models.LoginEvent
import co.sytario.work.app.views.login.models.LoginResult
import co.sytario.work.app.views.login.models.LoginState
import co.sytario.work.app.views.login.models.NavigationState
import co.sytario.work.app.views.login.models.SnackbarState
import co.sytario.work.app.views.main.DASHBOARD_TAB
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.onboarding.OnboardingActivity
import co.sytario.work.app.views.pactsafe.PactSafeActivity
import co.sytario.work.app.views.webview.WebViewActivity

import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.views.MVIFragment
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding2.view.clicks

class LoginFragment : MVIFragment<LoginEvent, LoginResult, LoginState>() {

    companion object {
        private const val KEY_DIRECT_USER_TO_DASHBOARD = "key_direct_user_to_dash"

        /**
         * The flag goes into the arguments Bundle rather than a field, so it survives the
         * framework recreating the fragment; onViewCreated reads it back.
         */
        fun newInstance(directUserToDashboardOnSuccess: Boolean) : LoginFragment {
            val arguments = Bundle().apply {
                putBoolean(KEY_DIRECT_USER_TO_DASHBOARD, directUserToDashboardOnSuccess)
            }
            return LoginFragment().apply { this.arguments = arguments }
        }
    }

    private lateinit var snackbar: Snackbar
    /**
     * Defaults to true, so a fragment built without newInstance sends the user to the dashboard
     * after login.
     */
    private var directUserToDashboardOnSuccess = true
    override var lifecycleOwner: LifecycleOwner = this

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // One Snackbar is built with empty text and reused; renderState sets the message for each
        // failure before showing it, so it must exist before any render.
        snackbar = Snackbar.make(view, "", Snackbar.LENGTH_LONG)
            .setActionTextColor(ContextCompat.getColor(context!!, R.color.floPinkLight))
        snackbar.view.setBackgroundColor(ContextCompat.getColor(context!!, R.color.black80))
        // A null savedInstanceState means first creation, so a stored id and token are offered to
        // the presenter only once, not again after rotation.
        if (savedInstanceState == null) evaluatePreexistingAuthentication()
        // The `?: true` only applies when there are no arguments at all; a Bundle without the key
        // makes getBoolean return false.
        directUserToDashboardOnSuccess =
            arguments?.getBoolean(KEY_DIRECT_USER_TO_DASHBOARD) ?: true

        super.onViewCreated(view, savedInstanceState)

        // The intro clip is loaded from a raw resource through an android.resource URI and loops
        // indefinitely; playback starts in onViewStateRestored.
        with(requireView().findViewById<TextureVideoView>(R.id.videoView)) {
            if (context != null) {
                // create video asset uri
                val uri =
                Uri.parse("android.resource://${activity!!.packageName}/${R.raw.snagwork_intro}")

                // prepare the view
                setDataSource(context, uri)
                setLooping(true)
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stores the current playback position so the restored video resumes where it was instead
        // of at the start.
        outState.putInt(VIDEO_POSITION,
            requireView().findViewById<TextureVideoView>(R.id.videoView)
                .mediaPlayerPosition)
        outState.putBoolean(KEY_DIRECT_USER_TO_DASHBOARD, directUserToDashboardOnSuccess)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // A saved value takes priority; with no saved state the value read from the arguments in
        // onViewCreated is kept.
        directUserToDashboardOnSuccess =
            savedInstanceState?.getBoolean(KEY_DIRECT_USER_TO_DASHBOARD) ?: directUserToDashboardOnSuccess

        // This is null only when there is no bundle; a bundle without the key yields 0, which
        // seeks to the start.
        val videoPosition = savedInstanceState?.getInt(VIDEO_POSITION)
        videoPosition?.let {
            requireView().findViewById<TextureVideoView>(R.id.videoView)
                .setCurrentPosition(it)
        }
        // onViewStateRestored also runs on first creation with a null bundle, so this is where the
        // video first starts playing.
        requireView().findViewById<TextureVideoView>(R.id.videoView).play()
    }

    override fun initialState(): LoginState = LoginState.idle()

    override fun presenterProvider(): LoginPresenter = ViewModelProviders.of(this).get(LoginPresenter::class.java)

    override fun renderState(view: View, state: LoginState) {
        view.findViewById<Button>(R.id.signInButton).isEnabled = state.controlsEnabled
        view.findViewById<TextInputEditText>(R.id.email).isEnabled = state.controlsEnabled
        view.findViewById<TextInputEditText>(R.id.password).isEnabled = state.controlsEnabled

        // snackbarState also carries the login outcome. On LoginSuccess the fragment either opens
        // the dashboard or finishes the host activity, depending on the flag.
        when (state.snackbarState) {
            is SnackbarState.LoginSuccess -> {
                if (directUserToDashboardOnSuccess) {
                    startMainActivity()
                } else {
                    activity!!.finish()
                }
            }
            is SnackbarState.BadCredentials ->
                snackbar.setText("Email or password is incorrect").show()
            is SnackbarState.NetworkFailure -> {
                snackbar.setText("Network Failure").show()
            }
            is SnackbarState.UnknownFailure -> {
                snackbar.setText("Unknown Error").show()
            }
            is SnackbarState.Hidden -> {}
        }
        // Every non-Hidden outcome, LoginSuccess included, is acknowledged with SnackbarDismiss,
        // so a later render does not repeat the message or the navigation.
        if (state.snackbarState !is SnackbarState.Hidden) {
            events.onNext(LoginEvent.SnackbarDismiss())
        }
        handleNavigationState(state.navigationState)

        // The texture is resized once, then ResizedVideo is sent back so later states do not
        // resize it again.
        if (state.resizeVideo) {
            view.findViewById<TextureVideoView>(R.id.videoView).updateTextureViewSize()
            events.onNext(LoginEvent.ResizedVideo())
        }

        // The network alert is re-evaluated on every render, so it follows
        // connectivityAlertVisible in both directions.
        if(state.connectivityAlertVisible) {
            showNetworkAlert()
        } else {
            hideNetworkAlert()
        }
    }

    /*
    Navigation logic.  Use the navigation state passed from the presenter to determine
    which screen or web view to display
     */
    private fun handleNavigationState(navigationState: NavigationState) {
        // None returns early and skips the Navigated event. Every other branch falls through to
        // send Navigated, even if it launched nothing because context was null.
        when (navigationState) {
            is NavigationState.None -> {
                // do nothing.
                return
            }
            is NavigationState.ShowOnboarding -> {
                // Show Onboarding
                with(Intent(context, OnboardingActivity::class.java)) {
                    // FLAG_ACTIVITY_NEW_TASK starts onboarding in a new task.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(this)
                }
            }
            is NavigationState.ShowForgotPasswordWeb -> {
                // Display the forgot password web view
                context?.let {
                    // The email typed at click time is passed along with the forgot-password page
                    // type.
                    WebViewActivity.start(
                        it,
                        "WEB_FORGOT_PASSWORD",
                        null,
                        null,
                        navigationState.emailAddress
                    )
                }
            }
            is NavigationState.ShowManagerInterest -> {
                // Display the custom web view (chrome custom tab)
                context?.let {
                    it.launchCustomTab("https://shifts.example/business/")
                }
            }
            is NavigationState.ShowPactSafeActivity -> {
                val intent = Intent(context, PactSafeActivity::class.java)
                // putParcelableArrayListExtra needs an ArrayList, so the documents are copied into
                // one; a null list adds no extra.
                navigationState.requiredDocuments?.let {
                    intent.putParcelableArrayListExtra("key_documents", ArrayList(it))
                }
                // FLAG_ACTIVITY_CLEAR_TOP clears activities stacked above an existing
                // PactSafeActivity instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            }
        }
        // Notify presenter this navigation state was seen
        events.onNext(LoginEvent.Navigated())
    }

    override fun setupViewBindings(view: View) {

        // Email and password are read when the button is clicked, not when the bindings are set
        // up, so each attempt carries the current text.
        view.findViewById<Button>(R.id.signInButton).clicks()
            .map {
                LoginEvent.LoginAttempt(
                    view.findViewById<TextInputEditText>(R.id.email).text.toString(),
                    view.findViewById<TextInputEditText>(R.id.password).text.toString()
                )
            }
            .subscribe { events.onNext(it) }.disposeWith(disposables)

        view.findViewById<Button>(R.id.learnAndApply).clicks()
            .map {
                LoginEvent.LearnAndApply()
            }
            .subscribe { events.onNext(it) }.disposeWith(disposables)

        // The current email text travels with the event, so the presenter can pass it on in
        // ShowForgotPasswordWeb.
        view.findViewById<Button>(R.id.forgotPasswordButton).clicks()
            .map {
                LoginEvent.ShowForgotPasswordWeb(
                    view.findViewById<TextInputEditText>(R.id.email).text.toString()
                )
            }
            .subscribe { events.onNext(it) }.disposeWith(disposables)

        view.findViewById<TextView>(R.id.managerInterest).clicks()
            .map {
                LoginEvent.ManagerInterest()
            }
            .subscribe { events.onNext(it) }.disposeWith(disposables)
    }

    private fun startMainActivity() {
        startActivity(
            MainActivity.get(context!!, DASHBOARD_TAB)
        )
        // Finishing the host activity removes login from the back stack after MainActivity opens
        // on DASHBOARD_TAB.
        activity?.finish()
    }

    private fun evaluatePreexistingAuthentication() {
        with (Services.authenticationCoordinator?.authenticationIdAndToken) {
            // The event is sent only when the coordinator and its credentials exist and both
            // userId and authToken are non-empty; otherwise normal login is required.
            if (this != null && this.userId.isNotEmpty() && this.authToken.isNotEmpty()) {
                events.onNext(
                    LoginEvent.PreexistingAuthentication(this.userId, this.authToken)
                )
            }
        }
    }

    private fun showNetworkAlert() {
        // Styling, text and icon are set again each time before showing, so the alert view needs
        // no separate setup.
        with(requireView().findViewById<SnagAlertView>(R.id.networkAlert)) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.black80))
            setText(getString(R.string.lost_internet_connection))
            setImageResource(R.drawable.ic_exclamation_alert)
            show()
        }
    }

    private fun hideNetworkAlert() {
        requireView().findViewById<SnagAlertView>(R.id.networkAlert).hide()
    }

    /**
     * An instance property, not a companion constant, used as the Bundle key for the video
     * position in both save and restore.
     */
    private val VIDEO_POSITION : String = "videoPosition"
}
