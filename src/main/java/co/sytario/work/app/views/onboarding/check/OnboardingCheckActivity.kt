/*
 * Keeps the user on a screen until their account profile reports onboarding as complete, with a
 * button that opens a web onboarding page whose URL comes from remote config. On creation it
 * subscribes to account info results, and each resume asks the account service for fresh info. A
 * success result with onboardingComplete set to true finishes the activity. Back presses are
 * ignored, so within this code that result is the only way out.
 */
package co.sytario.work.app.views.onboarding.check

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import co.sytario.work.app.R
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.account.AccountInfoResult
import co.sytario.work.app.services.startup.RemoteConfig
import com.coreyhorn.mvpiframework.disposeWith
import io.reactivex.disposables.CompositeDisposable

class OnboardingCheckActivity : AppCompatActivity() {

  private val disposables = CompositeDisposable()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_onboarding_check)

    findViewById<Button>(R.id.webOnboardingBtn).setOnClickListener {
      val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(RemoteConfig.getString("s_work_web_url")))
      // resolveActivity returns null when no installed app handles the URL, so the tap does
      // nothing instead of throwing ActivityNotFoundException.
      if (webIntent.resolveActivity(packageManager) != null) {
        startActivity(webIntent)
      }
    }

    // Subscribing in onCreate means the listener is in place before the first onResume requests
    // account info.
    Services.accountService.accountInfoResults().subscribe {
      when (it) {
        is AccountInfoResult.Success -> {
          // Comparing with true makes a null flag count as not complete.
          if (it.accountResponse.content.profile.onboardingComplete == true) {
            finish()
          }
        }
        else -> {
          // Do nothing
        }
      }
    }.disposeWith(disposables)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Disposes the account subscription so later results no longer call finish on a destroyed
    // activity.
    disposables.clear()
  }

  override fun onResume() {
    super.onResume()
    // Refresh account info so a completed onboarding closes this screen
    Services.accountService.getAccountInfo()
  }

  override fun onBackPressed() {
    // Back presses disallowed
  }
}
