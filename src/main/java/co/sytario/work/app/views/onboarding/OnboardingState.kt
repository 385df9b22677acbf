/*
 * Holds the onboarding screen's navigation state with its current page index.
 */
package co.sytario.work.app.views.onboarding

import com.coreyhorn.mvpiframework.MVIState

data class OnboardingState(
  val navState: NavState,
  val currentPage: Int
) : MVIState()
