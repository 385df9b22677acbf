/*
 * Sealed set of onboarding view events; the interactor's when must gain a branch for each new
 * subclass.
 */
package co.sytario.work.app.views.onboarding

import com.coreyhorn.mvpiframework.MVIEvent

sealed class OnboardingEvent : MVIEvent() {
    class Navigated : OnboardingEvent()
    class Next : OnboardingEvent()
    class Apply : OnboardingEvent()
    class Exit : OnboardingEvent()
    data class PageChanged(val index: Int) : OnboardingEvent()
}
