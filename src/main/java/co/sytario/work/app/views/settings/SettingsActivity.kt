package co.sytario.work.app.views.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.sytario.work.app.R

/**
 * Hosts SettingsFragment, as LoginActivity hosts LoginFragment.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // On recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            supportFragmentManager
                    .beginTransaction()
                    .add(R.id.fragment_container, SettingsFragment.newInstance())
                    .commit()
        }
    }
}
