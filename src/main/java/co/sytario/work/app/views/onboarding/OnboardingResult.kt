/*
 * Lists the outcomes the onboarding flow can report as MVI results; only PageChanged carries data,
 * the index of the page reached.
 */
package co.sytario.work.app.views.onboarding

import com.coreyhorn.mvpiframework.MVIResult

sealed class OnboardingResult : MVIResult() {
  class Applied : OnboardingResult()
  class Nexted : OnboardingResult()
  class FAQRequested : OnboardingResult()
  class Exit : OnboardingResult()
  data class PageChanged(val index: Int) : OnboardingResult()
  class Navigated : OnboardingResult()
}
