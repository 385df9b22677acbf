/*
 * Tests StartupActivity's startup flow under Robolectric: the Play services resolution, the remote
 * config override screen, the force-update prompt and Version comparison. Tests change
 * RemoteConfig entries and read the activities the app starts from the shadow application's queue.
 * Each test builds a fresh StartupActivity; where a single screen is tested, its fragment is put
 * straight into R.id.fragment_container. Tests run in name order, so the launch test's side effect
 * reaches no other test.
 */
package co.sytario.work.app.views.startup

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import co.sytario.work.app.Backend
import co.sytario.work.app.R
import co.sytario.work.app.services.startup.EQUAL
import co.sytario.work.app.services.startup.ForceUpdateService
import co.sytario.work.app.services.startup.GREATER_THAN
import co.sytario.work.app.services.startup.LESS_THAN
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.services.startup.Version
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.startup.config.ConfigOverrideFragment
import co.sytario.work.app.views.startup.forceupdate.ForceUpdateFragment
import co.sytario.work.app.views.startup.loading.PLAY_SERVICES_RESOLUTION_REQUEST
import co.sytario.work.app.views.webview.AuthenticationWebActivity
import co.sytario.work.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartupTest {

    @get:Rule
    val backend = Backend()

    /**
     * Pops the next started-activity intent from the shadow application, removing it from the
     * queue, or returns null if none is left.
     */
    private fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Launches the app to the update check, the device resolving the missing Play services. */
    private fun launch(): StartupActivity {
        // setup takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        // This device has no Play services: the app shows their resolution dialog. The device's
        // part: the user resolves it and the result comes back to the activity.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // getDeclaredMethod finds onActivityResult only if StartupActivity declares it itself; the
        // call passes a null data intent.
        StartupActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .invoke(activity, PLAY_SERVICES_RESOLUTION_REQUEST, Activity.RESULT_OK, null)
        return activity
    }

    /**
     * Runs last (name order): StartupCoordinator replays the resolution result to every later
     * start in this process.
     */
    @Test
    fun zLaunchChecksPlayServicesLoadsConfigAndRoutesTheUser() {
        backend.signIn()
        launch()
        // The config fetch fails here (no Firebase project), the XML defaults stay, no update is due.
        var started: Intent? = null
        // The first activity started must be MainActivity, since the user was signed in before
        // launch.
        waitUntil { nextStartedActivity()?.also { started = it } != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        // The Play services dialog has closed, and no other copy of it is left on screen.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun configOverrideSavesEditedValuesThenRoutesToSignIn() {
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        // As swapFragment does for an automation build.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ConfigOverrideFragment()).commitNow()
        val list = activity.findViewById<RecyclerView>(R.id.configList)
        // Waits until the adapter has one item per config entry and some rows are laid out; only
        // laid-out children are searched below.
        waitUntil { list.adapter!!.itemCount == RemoteConfig.get().size && list.childCount > 0 }
        // Rows without a value field are skipped, and the WORK_WEB_COOKIE row must be among those
        // currently laid out.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<EditText>(R.id.valueText) != null && it.findViewById<android.widget.TextView>(R.id.keyText).text == RemoteConfig.WORK_WEB_COOKIE }
        row.findViewById<EditText>(R.id.valueText).setText("work.localhost")
        activity.findViewById<Button>(R.id.saveConfigButton).performClick()
        // Saving writes the edited value into RemoteConfig; with no one signed in in this test,
        // the app then goes on to the sign-in page.
        waitUntil { RemoteConfig.getString(RemoteConfig.WORK_WEB_COOKIE) == "work.localhost" }
        waitUntil { nextStartedActivity()?.component?.className == AuthenticationWebActivity::class.java.name }
    }

    @Test
    fun updatePromptFollowsTheConfigVersions() {
        // Only the hard version changes; every other entry keeps its value.
        RemoteConfig.set(RemoteConfig.get().map { if (it.first == "a_forceUpgrade_hardVersion") it.first to "9.0" else it })
        // 9.0 is expected to be above the app's own version, so a hard update is due.
        val hard = showUpdatePrompt()
        // On a hard prompt the negative button closes the app; the update itself cannot be
        // skipped.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.close_app), hard.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        hard.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting opens the configured upgrade URL.
        waitUntil { nextStartedActivity()?.data?.toString() == RemoteConfig.getString("a_upgrade_url") }

        // Hard version 1.0 and every other force-upgrade entry 1.4.4: with the app expected at or
        // above 1.0 but below 1.4.4, only a soft update is due.
        RemoteConfig.set(RemoteConfig.get().map { if (it.first.startsWith("a_forceUpgrade_")) it.first to (if (it.first.endsWith("hardVersion")) "1.0" else "1.4.4") else it })
        val soft = showUpdatePrompt()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dont_update), soft.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // Declining a soft update lets startup go on to sign-in.
        soft.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { nextStartedActivity()?.component?.className == AuthenticationWebActivity::class.java.name }
    }

    private fun showUpdatePrompt(): androidx.appcompat.app.AlertDialog {
        val activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ForceUpdateFragment()).commitNow()
        // Only an AppCompat AlertDialog ends the wait; any other dialog shown first does not.
        waitUntil { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    }

    @Test
    fun versionComparison() {
        // Parts are compared as numbers, so 4 < 10 makes 1.4.3 less than 1.10.
        assertEquals(LESS_THAN, Version("1.4.3").compareTo(Version("1.10")))
        // A missing part counts as zero: 1.4 equals 1.4.0.
        assertEquals(EQUAL, Version("1.4").compareTo(Version("1.4.0")))
        // The first part decides here: 2 > 1.
        assertEquals(GREATER_THAN, Version("2").compareTo(Version("1.9.9")))
        // Bad config gives no prompt.
        RemoteConfig.set(RemoteConfig.get().map { if (it.first == "a_forceUpgrade_hardVersion") it.first to "x.y" else it })
        val service = ForceUpdateService()
        // The check sends its outcome to forceUpdateResults; blockingFirst reads the first value,
        // which must be None for an unparsable hard version.
        service.isForceUpdateRequired()
        assertTrue(service.forceUpdateResults().blockingFirst() is ForceUpdateService.ForceUpdateRequirement.None)
    }
}
