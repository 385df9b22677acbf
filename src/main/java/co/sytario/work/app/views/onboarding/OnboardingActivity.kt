/*
 * Shows the onboarding pages in a ViewPager and reports each page change as a PageChanged event.
 * On each render it turns the presenter's navState into a pager move, a web page or finishing the
 * screen. Only the None state leaves the render with no action.
 */
package co.sytario.work.app.views.onboarding

import android.os.Bundle
import android.view.View

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import co.sytario.work.app.R
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.views.webview.WEB_ONBOARDING
import co.sytario.work.app.views.webview.WebViewFullHeightActivity

import com.coreyhorn.mvpiframework.views.MVIActivity

/**
 * Hosts the onboarding pages. The pages talk to OnboardingCoordinator; this screen acts on the
 * resulting navState.
 */
class OnboardingActivity : MVIActivity<OnboardingEvent, OnboardingResult, OnboardingState>() {

    override var lifecycleOwner: LifecycleOwner = this

    override fun initialState() = OnboardingState(NavState.None(), 0)

    override fun presenterProvider(): OnboardingPresenter =
            ViewModelProviders.of(this).get(OnboardingPresenter::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)
        findViewById<ViewPager>(R.id.onboardingPager).adapter =
                OnboardingPagerAdapter(supportFragmentManager, this)
    }

    override fun setupViewBindings(view: View) {
        view.findViewById<ViewPager>(R.id.onboardingPager).addOnPageChangeListener(
                object : ViewPager.SimpleOnPageChangeListener() {
                    override fun onPageSelected(position: Int) {
                        events.onNext(OnboardingEvent.PageChanged(position))
                    }
                })
    }

    override fun renderState(view: View, state: OnboardingState) {
        val pager = view.findViewById<ViewPager>(R.id.onboardingPager)
        when (state.navState) {
            is NavState.None -> return
            is NavState.Next -> pager.currentItem = state.currentPage + 1
            is NavState.Apply -> openWeb(RemoteConfig.WORK_WEB_GET_STARTED)
            is NavState.FAQ -> openWeb(RemoteConfig.WORK_WEB_FAQ)
            is NavState.Exit -> finish()
        }
        // Sent only after an action was taken, so the presenter can reset navState and a re-render
        // does not repeat the navigation.
        events.onNext(OnboardingEvent.Navigated())
    }

    /**
     * The page URL is the RemoteConfig base web URL followed by the RemoteConfig string stored
     * under pathKey.
     */
    private fun openWeb(pathKey: String) {
        WebViewFullHeightActivity.start(this, WEB_ONBOARDING,
                RemoteConfig.getString(RemoteConfig.WORK_WEB_URL) + RemoteConfig.getString(pathKey))
    }
}
