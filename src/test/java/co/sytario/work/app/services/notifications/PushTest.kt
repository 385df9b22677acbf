/*
 * Drives the app's push path under Robolectric. FCM intents go into SnagFirebaseMessagingService,
 * and the notifications it posts are read back from the shadow NotificationManager. Their
 * PendingIntents are then fired, and the activity each one starts is checked. The Backend rule
 * serves the API over HTTP, so sign-in, device registration and shift loading make real requests.
 * A shadow of FirebaseAnalytics.logEvent records each event name with its parameters and then
 * calls the real method.
 */
package co.sytario.work.app.services.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelProviders
import androidx.work.WorkInfo
import androidx.work.WorkManager
import co.sytario.work.app.Backend
import co.sytario.work.app.services.Services
import co.sytario.work.app.views.availableshiftlist.models.AvailableShiftEvent
import co.sytario.work.app.views.detail.shiftdetail.fragment.ShiftDetailFragment
import co.sytario.work.app.views.main.KEY_NOTIFICATION_TYPE
import co.sytario.work.app.views.main.KEY_SHIFT_ID
import co.sytario.work.app.views.main.KEY_TAB_ID
import co.sytario.work.app.views.main.MAIN_CHILD_FRAGMENT_TAG
import co.sytario.work.app.views.main.MainActivity
import co.sytario.work.app.views.main.MainActivityPresenter
import co.sytario.work.app.views.main.models.MainActivityEvent
import co.sytario.work.app.views.main.models.logEvent
import co.sytario.work.app.views.onboarding.NavState
import co.sytario.work.app.views.onboarding.OnboardingPresenter
import co.sytario.work.app.views.onboarding.OnboardingResult
import co.sytario.work.app.views.onboarding.OnboardingState
import co.sytario.work.app.views.webview.WebViewActivity
import co.sytario.work.app.waitUntil
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Notes what the app hands to the served FirebaseAnalytics.logEvent, then lets it through. */
@Implements(FirebaseAnalytics::class)
class RecordingFirebaseAnalytics {
    /**
     * Robolectric injects the shadowed FirebaseAnalytics instance here.
     */
    @RealObject
    lateinit var real: FirebaseAnalytics

    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        // Each call is stored as its name plus a map of the bundle's values, empty when params is
        // null.
        logged += name to params?.keySet()?.associateWith { params.get(it) }.orEmpty()
        // The reflector with @Direct calls the real logEvent and bypasses this shadow, so the call
        // does not re-enter it.
        reflector(Real::class.java, real).logEvent(name, params)
    }

    @ForType(FirebaseAnalytics::class)
    interface Real {
        @Direct
        fun logEvent(name: String, params: Bundle?)
    }

    companion object {
        /**
         * Shared by every test in the process, so a test must clear it before it records.
         */
        val logged = mutableListOf<Pair<String, Map<String, Any?>>>()
    }
}

/**
 * Tests run in name order: WorkManager is set up once a process by its manifest provider, with the
 * first test's application, so the device-registration test comes first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = [RecordingFirebaseAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class PushTest {

    @get:Rule
    val backend = Backend()

    /**
     * Read on each access, because Robolectric gives each test a fresh application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** An FCM message as the FCM SDK hands it to the app's service. */
    private fun push(vararg extras: Pair<String, String>) {
        // The action FCM uses for incoming messages; the service reads the extras as the message's
        // fields.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
        extras.forEach { intent.putExtra(it.first, it.second) }
        // Each message gets a fresh service instance, created through Robolectric.
        Robolectric.setupService(SnagFirebaseMessagingService::class.java).handleIntent(intent)
    }

    private fun push(type: String, title: String, body: String, shiftId: String) =
        push("type" to type, "title" to title, "body" to body, "shiftId" to shiftId)

    /**
     * last picks the newest notification with that title, because titles may repeat across pushes.
     */
    private fun posted(title: String): Notification = notifications.allNotifications.last { it.extras.getString(Notification.EXTRA_TITLE) == title }

    private fun started(type: Class<*>): Intent {
        var found: Intent? = null
        waitUntil {
            // Drains started intents and discards those of other classes until the wanted one
            // appears; the inner break ends the drain when the queue is empty, so waitUntil can
            // run the looper and try again.
            while (found == null) found = (shadowOf(app).nextStartedActivity ?: break).takeIf { it.component?.className == type.name }
            found != null
        }
        return found!!
    }

    @Test
    fun messagesPostNotificationsByTypeAndSummarizeAvailableShifts() {
        // The extras go in this order: type, title, body, shift id.
        push("24_hr_alert", "Shift tomorrow", "Line Cook at 2 PM", "mine-01")
        posted("Shift tomorrow").let {
            assertEquals(NotificationHelper.CHANNEL_SHIFT_REMINDER, it.channelId)
            assertEquals(NotificationCompat.PRIORITY_HIGH, it.priority)
            assertEquals("Shift tomorrow" to "Line Cook at 2 PM",
                it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT))
        }
        // Cancelled by its id alone (the default tag), it goes away.
        val reminder = app.getSystemService(NotificationManager::class.java).activeNotifications.single { it.notification.extras.getString(Notification.EXTRA_TITLE) == "Shift tomorrow" }
        NotificationHelper(app).cancelNotification(notificationId = reminder.id)
        assertTrue(notifications.allNotifications.none { it.extras.getString(Notification.EXTRA_TITLE) == "Shift tomorrow" })
        // A notification-only message (no data) is shown as the unknown type.
        push("gcm.n.e" to "1", "gcm.n.title" to "Welcome", "gcm.n.body" to "Thanks for joining")
        posted("Welcome").let { assertEquals(NotificationHelper.CHANNEL_OTHER to NotificationCompat.PRIORITY_LOW, it.channelId to it.priority) }

        (1..3).forEach { push("shift_available", "New shift $it", "Shift $it", "pub-0$it") }
        posted("New shift 3").let { assertEquals(NotificationHelper.CHANNEL_AVAILABLE_SHIFT to NotificationCompat.PRIORITY_MAX, it.channelId to it.priority) }
        // After three available-shift pushes there is no summary; the fourth push, of type
        // last_minute_shift, brings one whose lines hold all four bodies.
        assertNull(notifications.getNotification(NotificationHelper.SHIFT_AVAILABLE_SUMMARY_NOTIFICATION_ID))
        push("last_minute_shift", "Starts soon", "Shift 4", "pub-today")
        val summary = notifications.getNotification(NotificationHelper.SHIFT_AVAILABLE_SUMMARY_NOTIFICATION_ID)
        assertEquals(setOf("Shift 1", "Shift 2", "Shift 3", "Shift 4"),
            summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)!!.map { it.toString() }.toSet())

        // The user swipes the summary away: its lines are forgotten.
        app.getSystemService(NotificationManager::class.java).cancel(NotificationHelper.SHIFT_AVAILABLE_SUMMARY_NOTIFICATION_ID)
        // Firing the delete intent plays the system's part of a swipe, which cancel alone does not
        // do.
        summary.deleteIntent.send()
        // A condition that holds at once still idles the main looper once, which delivers the
        // delete broadcast.
        waitUntil { true }
        push("shift_available", "New shift", "Shift 5", "pub-05")
        // With the earlier lines forgotten, a single new push produces no summary.
        assertNull(notifications.getNotification(NotificationHelper.SHIFT_AVAILABLE_SUMMARY_NOTIFICATION_ID))
    }

    @Test
    fun tappingANotificationOpensItsShiftOrPage() {
        // Stores a sign-in, so MainActivity can load shift pub-02 from the backend.
        backend.signIn()
        push("waitlist_shift_available", "A spot opened", "Cashier tomorrow", "pub-02")
        posted("A spot opened").contentIntent.send()
        // Sending the contentIntent only queues the start; the test builds the activity from the
        // captured intent itself.
        val open = started(MainActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        val state = ViewModelProviders.of(main).get(MainActivityPresenter::class.java).states()
        waitUntil {
            // Waits until the detail fragment is shown and the presenter's state holds the pushed
            // shift.
            main.supportFragmentManager.findFragmentByTag(MAIN_CHILD_FRAGMENT_TAG) is ShiftDetailFragment && state.value?.shift?.id == "pub-02"
        }

        push("submit_hours", "How did it go?", "Submit your hours", "past-02")
        posted("How did it go?").contentIntent.send()
        started(WebViewActivity::class.java).extras!!.let {
            assertEquals("WEB_SUBMIT_HOURS" to "past-02", it.getString("webViewType") to it.getString("id"))
        }
        push("no_show", "Missed shift", "You were reported as a no-show", "past-01")
        posted("Missed shift").contentIntent.send()
        started(WebViewActivity::class.java).extras!!.let {
            assertEquals("WEB_NO_SHOW" to "past-01", it.getString("webViewType") to it.getString("id"))
        }
        // A type with no special handling opens the main screen; -1 is only the fallback if no tab
        // extra is present.
        push("type" to "weekly_digest", "title" to "This week", "body" to "12 new shifts")
        posted("This week").contentIntent.send()
        assertEquals(0, started(MainActivity::class.java).getIntExtra(KEY_TAB_ID, -1))
        // A shift push without a shift id opens the main screen.
        push("type" to "shift_available", "title" to "Shifts nearby", "body" to "New shifts this weekend")
        posted("Shifts nearby").contentIntent.send()
        assertEquals(null, started(MainActivity::class.java).getStringExtra(KEY_SHIFT_ID))
    }

    @Test
    fun aNewPushTokenRegistersTheDeviceAndIsRetriedWhenTheServerFails() {
        backend.signIn()
        // Held directly, so its pushId can still be read after the server stops.
        val w1 = backend.server.state.workers.getValue("w1")
        val service = Robolectric.setupService(SnagFirebaseMessagingService::class.java)
        service.onNewToken("token-1")
        // Registration runs in the background; backend.state reads pushId under the state's lock.
        waitUntil { backend.state { w1.pushId } == "token-1" }

        // With the server down, the token-2 registration fails and its work is enqueued again.
        backend.server.stop()
        service.onNewToken("token-2")
        var retry: WorkInfo? = null
        // ENQUEUED with runAttemptCount 1 marks work that ran once, failed and was rescheduled.
        waitUntil { WorkManager.getInstance(app).getWorkInfosByTag("DeviceRegWorker").get().firstOrNull { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }?.also { retry = it } != null }
        // WorkManager hands the retry to the system's job scheduler, after a back-off.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs
            .single { it.extras.getString("EXTRA_WORK_SPEC_ID") == retry!!.id.toString() }
        // A positive minimum latency is the back-off before the retry.
        assertTrue(job.minLatencyMillis > 0)
        // The failed attempt leaves the stored token unchanged.
        assertEquals("token-1", w1.pushId)
    }

    @Test
    fun analyticsGetsTheAppsEventsAndResultsWithTheirParameters() {
        val onboarding = OnboardingPresenter()
        // Cleared after the presenter is built, so the list holds only what the calls below log.
        RecordingFirebaseAnalytics.logged.clear()
        // ConfirmClaim(30) logs its offset as the string "30"; the other two main-screen events
        // log no parameters, so the drop reason text is not sent.
        logEvent(MainActivityEvent.ConfirmClaim(30))
        logEvent(MainActivityEvent.CancelClaim())
        logEvent(MainActivityEvent.DropReasonSubmitTap("Family emergency"))
        Services.eventHandler!!.logEvent(AvailableShiftEvent.TapShift("pub-02"), "Avail_Shift_Tap")
        // Reducing a PageChanged result to state logs Intro_Next_SwipeOrTap with the page index.
        onboarding.resultToState(OnboardingState(NavState.None(), 0), OnboardingResult.PageChanged(2))
        // An intent built as a notification tap logs Push_Tap with its type and shift id.
        Services.eventHandler!!.logIfPushEvent(MainActivity.get(app, 0, "shift_available", "pub-02"))
        assertEquals(listOf(
            "Shift_ClaimConfirm_Tap" to mapOf("minutesOffset" to "30"),
            "Shift_ClaimCancel_Tap" to emptyMap(),
            "Shift_DropRsnSubmit_Tap" to emptyMap(),
            "Avail_Shift_Tap" to mapOf("shiftId" to "pub-02"),
            "Intro_Next_SwipeOrTap" to mapOf("index" to "2"),
            "Push_Tap" to mapOf(KEY_NOTIFICATION_TYPE to "shift_available", KEY_SHIFT_ID to "pub-02")
        ), RecordingFirebaseAnalytics.logged)
    }
}
