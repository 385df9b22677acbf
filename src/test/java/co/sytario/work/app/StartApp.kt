package co.sytario.work.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import co.sytario.work.app.views.startup.StartupActivity
import co.sytario.work.app.views.startup.loading.PLAY_SERVICES_RESOLUTION_REQUEST
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app as Android does (SnagWorkApplication, then the manifest's launcher activity) with
 * the stand-in backend serving its sample data, follows the screens it opens, and prints the one
 * it reaches and what that screen shows. It plays the device's part only: the missing Play
 * services are resolved by the user, and `-Dstart.signIn=email:password` stores a sign-in first.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @get:Rule
    val backend = Backend()

    @Test
    fun start() {
        System.getProperty("start.signIn")?.takeIf { it.isNotEmpty() }?.split(":", limit = 2)?.let { backend.signIn(it[0], it[1]) }
        var activity: Activity = Robolectric.buildActivity(StartupActivity::class.java).setup().get()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        println("Play services missing: ${RuntimeEnvironment.getApplication().packageManager.getApplicationLabel(activity.applicationInfo)} shows their resolution dialog; the user resolves it.")
        StartupActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, PLAY_SERVICES_RESOLUTION_REQUEST, Activity.RESULT_OK, null)
        var next: Intent? = null
        while (true) {
            val ended = try {
                waitUntil(20000) { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { next = it } != null }
                false
            } catch (e: IllegalStateException) {
                true
            }
            if (ended) break
            val target = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(target, next).setup().get()
        }
        println("Screen reached: ${activity.javaClass.simpleName}")
        show(activity.window.decorView, "  ")
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is WebView -> println("${indent}web page: ${view.url}")
            view is TextView && view.text.isNotBlank() -> println("$indent${view.text}")
            view is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it), indent) }
        }
    }
}
