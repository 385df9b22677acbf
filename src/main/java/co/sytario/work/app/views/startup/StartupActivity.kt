package co.sytario.work.app.views.startup

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import co.sytario.work.app.BuildConfig
import co.sytario.work.app.R
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.coordinators.ActivityResult
import co.sytario.work.app.services.coordinators.StartupCoordinator
import co.sytario.work.app.views.main.DASHBOARD_TAB
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.startup.config.ConfigOverrideFragment
import co.sytario.work.app.views.startup.forceupdate.ForceUpdateFragment
import co.sytario.work.app.views.startup.loading.LoadingFragment
import co.sytario.work.app.views.webview.AuthenticationWebActivity

/**
 * Controller for Fragments that block the user before navigating to
 * MainActivity. These Fragments include the Loading screen.
 */
class StartupActivity : AppCompatActivity() {

  /** Passes the activity result on to the StartupCoordinator. */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    StartupCoordinator.setResult(ActivityResult(requestCode, resultCode, data))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_startup)

    // Add the Loading fragment only on a fresh start. After recreation the fragment manager
    // restores its fragments itself, so adding one here would stack a second in the container.
    if (savedInstanceState == null) {
      val startupFragment = LoadingFragment()
      val transaction = supportFragmentManager.beginTransaction()
      transaction.add(R.id.fragment_container, startupFragment)
      transaction.commit()
    }
  }

  // Swap the Loading fragment for another
  fun swapFragment() {
      if (BuildConfig.BUILD_TYPE == "automation") {
          val configOverrideFragment = ConfigOverrideFragment()
          val transaction = supportFragmentManager.beginTransaction()
          transaction.replace(R.id.fragment_container, configOverrideFragment)
            .addToBackStack(null)
          // Same state-loss tradeoff as in continueToForceUpdateFragment.
          transaction.commitAllowingStateLoss()
      } else {
          continueToForceUpdateFragment()
      }

  }

  fun continueToForceUpdateFragment() {
      val forceUpdateFragment = ForceUpdateFragment()
      val transaction = supportFragmentManager.beginTransaction()
      transaction.replace(R.id.fragment_container, forceUpdateFragment)
          .addToBackStack(null)
      // Allows the swap even after state is saved. If the activity is then recreated, this
      // transaction can be lost.
      transaction.commitAllowingStateLoss()
  }

  // Check stored user auth and navigate to main or authentication
  fun evaluatePreexistingAuthenticationAndNavigate() {
    // Null when there is no coordinator or nothing is stored. Then this method navigates nowhere
    // and the activity stays on its current fragment.
    val authPair = Services.authenticationCoordinator?.authenticationIdAndToken

    // If we have stored user info, go to main
    if (authPair != null) {

      // Make sure we actually have a userId and an authToken
      if (authPair.userId.isNotEmpty() && authPair.authToken.isNotEmpty()) {

        // Store the user details
        Services.authenticationCoordinator?.setUserDetailsOnDisk(
            authPair.userId, authPair.authToken)

        // Navigate to the Main screen
        val intent = MainActivity.get(this@StartupActivity, DASHBOARD_TAB)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        // Finish so that Back from Main cannot return to the startup screens.
        finish()
      } else {
        // Stored info lacking a userId or an authToken sends the user to sign in again.
        AuthenticationWebActivity.start(this, true)
        finish()
      }
    }
  }
}
