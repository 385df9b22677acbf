/*
 * Runs the settings screen as an MVI loop. Each card or logout click becomes a SettingsEvent
 * pushed into events, and renderState draws every SettingsState it receives. Navigation arrives
 * inside the state as a NavState: handleNavState first reports it with a Navigated event, then
 * opens the matching browser page, web view, custom tab or login screen. The logout confirmation
 * dialog follows the state's logoutDialog flag, and its buttons send LogoutConfirm or LogoutCancel
 * back as events.
 */
package co.sytario.work.app.views.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders

import co.sytario.work.app.R
import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.extensions.launchCustomTab
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.views.custom.ProfileCardView
import co.sytario.work.app.views.custom.SnagWorkDialog
import co.sytario.work.app.views.custom.SnagWorkDialogListener
import co.sytario.work.app.views.settings.models.NavState
import co.sytario.work.app.views.settings.models.SettingsEvent
import co.sytario.work.app.views.settings.models.SettingsResult
import co.sytario.work.app.views.settings.models.SettingsState
import co.sytario.work.app.views.webview.AuthenticationWebActivity
import co.sytario.work.app.views.webview.WebViewActivity

import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.views.MVIFragment
import com.jakewharton.rxbinding2.view.clicks

class SettingsFragment : MVIFragment<SettingsEvent, SettingsResult, SettingsState>() {

  override var lifecycleOwner: LifecycleOwner = this

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_settings, container, false)
  }

  /**
   * Starting with NavState.None means the first render launches nothing.
   */
  override fun initialState(): SettingsState {
    return SettingsState(NavState.None())
  }

  override fun presenterProvider(): SettingsPresenter {
    // ViewModelProviders.of(this) scopes the presenter to this fragment, so the same instance is
    // returned across configuration changes.
    return ViewModelProviders.of(this).get(SettingsPresenter::class.java)
  }

  override fun renderState(view: View, state: SettingsState) {
    // Each render either rebuilds and shows the dialog or hides it, so the dialog's visibility
    // always matches the current flag.
    if (state.logoutDialog) showLogoutConfirmationDialog(view) else view.findViewById<SnagWorkDialog>(R.id.logoutDialog).hide()
    handleNavState(state.navState)
  }

  /**
   * Every click subscription is added to disposables, so the clicks stop producing events once
   * those are disposed.
   */
  override fun setupViewBindings(view: View) {
    view.findViewById<ProfileCardView>(R.id.workerHelpCenter).clicks().map { SettingsEvent.WorkerHelpCenter() }
      .subscribe { events.onNext(it) }.disposeWith(disposables)

    view.findViewById<ProfileCardView>(R.id.profileDetails).clicks().map { SettingsEvent.ProfileDetails() }
      .subscribe { events.onNext(it) }.disposeWith(disposables)

    view.findViewById<ProfileCardView>(R.id.changeEmail).clicks().map { SettingsEvent.ChangeEmail() }
      .subscribe { events.onNext(it) }.disposeWith(disposables)

    view.findViewById<ProfileCardView>(R.id.changePassword).clicks().map { SettingsEvent.ChangePassword() }
      .subscribe { events.onNext(it) }.disposeWith(disposables)

    view.findViewById<ProfileCardView>(R.id.changePhoneNumber).clicks().map { SettingsEvent.ChangePhoneNumber() }
      .subscribe { events.onNext(it) }.disposeWith(disposables)

    view.findViewById<ProfileCardView>(R.id.changeAvailability).clicks().map { SettingsEvent.ChangeAvailability() }
      .subscribe { events.onNext(it) }.disposeWith(disposables)

    view.findViewById<ProfileCardView>(R.id.paymentSettings).clicks().map { SettingsEvent.PaymentSettings() }
      .subscribe { events.onNext(it) }.disposeWith(disposables)

    view.findViewById<ProfileCardView>(R.id.reportAProblem).clicks().map { SettingsEvent.ReportAProblem() }
      .subscribe { events.onNext(it) }.disposeWith(disposables)

    view.findViewById<LinearLayout>(R.id.logout).clicks().map { SettingsEvent.Logout() }.subscribe { events.onNext(it) }.disposeWith(disposables)
  }

  private fun handleNavState(navState: NavState) {
    // Any NavState other than None emits Navigated before the launch below. None does nothing in
    // either when.
    when (navState) {
      is NavState.None -> { }
      else -> events.onNext(SettingsEvent.Navigated())
    }

    // Ending this when with .exhaustive makes it an expression, so the compiler demands a branch
    // for each NavState subtype when NavState is sealed.
    when (navState) {
      is NavState.None -> { }
      is NavState.WorkerHelpCenter -> {
        // Opens the remote-config help center URL in whatever app handles ACTION_VIEW.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.getString("s_work_help_center_url"))))
      }
      is NavState.Availability -> {
        // Each web profile page is the remote-config base URL plus a fixed path, e.g. base +
        // "/work/availability". The context!! throws if the fragment is detached.
        WebViewActivity.start(context!!, "WEB_PROFILE",
            "${RemoteConfig.getString("s_work_web_url")}/work/availability")
      }
      is NavState.Email -> {
        WebViewActivity.start(context!!, "WEB_PROFILE",
            "${RemoteConfig.getString("s_work_web_url")}/profile/email")
      }
      is NavState.Password -> {
        WebViewActivity.start(context!!, "WEB_PROFILE",
            "${RemoteConfig.getString("s_work_web_url")}/profile/password")
      }
      is NavState.PhoneNumber -> {
        WebViewActivity.start(context!!, "WEB_PROFILE",
            "${RemoteConfig.getString("s_work_web_url")}/profile/phone-verify")
      }
      is NavState.PaymentSettings -> {
        WebViewActivity.start(context!!, "WEB_PROFILE",
            "${RemoteConfig.getString("s_work_web_url")}/work/payments/account")
      }
      is NavState.ProfileDetails -> {
        WebViewActivity.start(context!!, "WEB_PROFILE",
            "${RemoteConfig.getString("s_work_web_url")}/profile/edit")
      }
      is NavState.ReportAProblem -> {
        // This branch uses a safe call, so a null context skips the launch instead of throwing.
        context?.launchCustomTab(RemoteConfig.getString("s_issue_tracker"))
      }
      is NavState.Login -> {
        // Login clears the back stack into the authentication screen and finishes the host
        // activity, so the user cannot navigate back into settings.
        AuthenticationWebActivity.startWithClearBackstack(context!!)
        activity!!.finish()
      }
    }.exhaustive
  }

  /**
   * The dialog view lives in the fragment layout. It gets its content and action set again on
   * every call and is then shown.
   */
  private fun showLogoutConfirmationDialog(view: View) = view.findViewById<SnagWorkDialog>(R.id.logoutDialog).apply {
    setContentView(R.layout.dialog_logout_confirm)
    this.setAction("Sign Out", true, object : SnagWorkDialogListener {
      // The listener forwards the user's choice back into the event stream rather than acting on
      // it directly.
      override fun onActionTaken() = run { events.onNext(SettingsEvent.LogoutConfirm()) }
      override fun onCanceled() = run { events.onNext(SettingsEvent.LogoutCancel()) }
    })
  }.show()

  companion object {
    fun newInstance(): SettingsFragment {
      return SettingsFragment()
    }
  }

}
