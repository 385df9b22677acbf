/*
 * Shows ForceUpdateFragment and passes it, as fragment arguments, the update message and the
 * required flag that the activity was launched with.
 */
package co.sytario.work.app.views

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import co.sytario.work.app.R
import co.sytario.work.app.views.startup.forceupdate.ForceUpdateFragment

/**
 * The same keys name both the intent extras and the fragment arguments.
 */
const val UPDATE_MESSAGE = "updateMessage"

const val UPDATE_REQUIRED = "updateRequired"

class ForceUpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_upgrade)

        val updateMessage = intent.getStringExtra(UPDATE_MESSAGE)
        // A missing flag reads as false.
        val updateRequired = intent.getBooleanExtra(UPDATE_REQUIRED, false)

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation avoids a duplicate.
        if (savedInstanceState == null) {
            val bundle = Bundle()
            bundle.putString(UPDATE_MESSAGE, updateMessage)
            bundle.putBoolean(UPDATE_REQUIRED, updateRequired)

            val forceUpdateFragment = ForceUpdateFragment()
            forceUpdateFragment.arguments = bundle
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, forceUpdateFragment)
                    .commit()
        }
    }
}
