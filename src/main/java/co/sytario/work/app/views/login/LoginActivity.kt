/*
 * Hosts the login screen: reads from the launching intent whether to send the user to the
 * dashboard, passes that flag into a LoginFragment, and reports every layout pass of the root view
 * to LoginCoordinator as a video resize request. The companion starters all write that flag into
 * the intent.
 */
package co.sytario.work.app.views.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import co.sytario.work.app.R

const val KEY_DIRECT_USER_TO_DASH = "key_direct_user_to_dash"

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Falls back to true when the intent has no extras or no such key.
        val directUserToDashboard = intent.extras?.getBoolean(KEY_DIRECT_USER_TO_DASH, true) ?: true

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            val loginFragment = LoginFragment.newInstance(directUserToDashboard)
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.activityRoot, loginFragment)
                    .commit()
        }

        // Fires on every layout pass; LoginCoordinator debounces these bursts.
        findViewById<ConstraintLayout>(R.id.activityRoot)
            .viewTreeObserver
            .addOnGlobalLayoutListener {
                LoginCoordinator.requestVideoResize()
            }
    }

    companion object {
        fun start(context: Context, directUserToDashboard: Boolean) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra(KEY_DIRECT_USER_TO_DASH, directUserToDashboard)
            context.startActivity(intent)
        }

        fun startWithClearBackstack(context: Context) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra(KEY_DIRECT_USER_TO_DASH, true)
            // CLEAR_TOP drops activities above an existing LoginActivity; NEW_TASK lets a
            // non-activity context start it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        fun startForResult(activity: Activity, directUserToDashboard: Boolean, requestCode: Int) {
            val intent = Intent(activity, LoginActivity::class.java)
            intent.putExtra(KEY_DIRECT_USER_TO_DASH, directUserToDashboard)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
