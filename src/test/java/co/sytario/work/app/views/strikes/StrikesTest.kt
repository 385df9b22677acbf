/*
 * Checks worker w2's strikes flow: the main screen's calls to the server bring the open strikes
 * and start StrikeActivity, which shows them one at a time. Acknowledging a strike marks it
 * accepted on the server and shows the next one. Contacting opens a web page, and the id that page
 * returns closes the screen. strike reads live server state, and started searches the
 * started-activity queue for one type.
 */
package co.sytario.work.app.views.strikes

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import co.sytario.work.app.Backend
import co.sytario.work.app.R
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.webview.WebViewActivity
import co.sytario.work.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sam (w2) has two strikes open here: "Late arrival" (his first) and "No-show without notice". */
@RunWith(RobolectricTestRunner::class)
class StrikesTest {

    @get:Rule
    val backend = Backend()

    private val app = RuntimeEnvironment.getApplication()

    private fun strike(id: String) = backend.state { workers.getValue("w2").strikes.first { it.id == id } }

    /** The next activity the app starts of [type], skipping others (onboarding, documents...). */
    private fun started(type: Class<*>): Intent {
        var found: Intent? = null
        // generateSequence pops intents until the queue is empty; intents of other types before
        // the match are dropped, and those after it stay queued.
        waitUntil { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }?.also { found = it } != null }
        return found!!
    }

    @Test
    fun serverStrikesAreAcknowledgedOrContactedOneByOneThenTheScreenCloses() {
        // Reopens the older strike, so both strikes are open at sign-in.
        backend.state { strike("strike-old").acknowledged = false }
        backend.signIn("sam@example.com", "crew456")
        // Any answer of the server carries the open strikes; the main screen's calls bring them.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val opened = started(StrikeActivity::class.java)
        // The main screen is torn down, so only the strike screen runs from here on.
        main.pause().stop().destroy()
        // The strike screen is built from the very intent the app started.
        val screen = Robolectric.buildActivity(StrikeActivity::class.java, opened).setup().get()
        fun shown(): View? = screen.supportFragmentManager.findFragmentById(R.id.activity_strike_container)?.view
        fun text(id: Int) = shown()!!.findViewById<TextView>(id).text.toString()

        waitUntil { shown() != null }
        assertEquals("\"Late arrival\"", text(R.id.reasonForStrikes))
        // The count text must hold the strike count, 1, and the employer's name.
        assertTrue(text(R.id.numberOfStrikesText).let { app.getString(R.string.n_strikes, 1) in it && "Crewline Logistics" in it })
        shown()!!.findViewById<View>(R.id.acknowledge).performClick()
        waitUntil { shown()?.findViewById<TextView>(R.id.reasonForStrikes)?.text == "\"No-show without notice\"" }
        // Acknowledging is recorded on the server before the next strike shows.
        assertEquals(true, strike("strike-old").accepted)

        shown()!!.findViewById<View>(R.id.contactUs).performClick()
        val contact = started(WebViewActivity::class.java)
        assertEquals("WEB_CONTACT_US" to "strike-1", contact.getStringExtra("webViewType") to contact.getStringExtra("id"))
        // Opening the contact page leaves the strike not accepted.
        assertEquals(false, strike("strike-1").accepted)
        // The contact page is done: it returns the strike's id.
        shadowOf(screen).receiveResult(contact, Activity.RESULT_OK, Intent().putExtra("id", "strike-1"))
        // With no strike left, the screen finishes.
        waitUntil { screen.isFinishing }
    }
}
