/*
 * Reduces onboarding results into state: navigation results set navState, page changes set
 * currentPage, and Navigated resets navState to None. Analytics go through Services.eventHandler,
 * and the safe call skips them when it is null.
 */
package co.sytario.work.app.views.onboarding

import co.sytario.work.app.services.Services

import com.coreyhorn.mvpiframework.architecture.MVIViewModel

import io.reactivex.Observable

class OnboardingPresenter : MVIViewModel<OnboardingEvent, OnboardingResult, OnboardingState>() {

    /**
     * Logged once per presenter instance, when it is constructed.
     */
    init {
        Services.eventHandler?.logObfuscatedEvent("Onboarding_View")
    }

    override fun provideInteractor(events: Observable<OnboardingEvent>): OnboardingInteractor {
        return OnboardingInteractor(events)
    }

    /**
     * Each branch copies previousState, so untouched fields carry over. For example, currentPage 1
     * with PageChanged(3) gives currentPage 3 and keeps the existing navState. Only Nexted and
     * Navigated skip logging.
     */
    override fun resultToState(previousState: OnboardingState, result: OnboardingResult): OnboardingState {
        return when (result) {
            is OnboardingResult.Applied -> {
                Services.eventHandler?.logResult(result, "Intro_Apply_Tap")
                previousState.copy(navState = NavState.Apply())
            }
            is OnboardingResult.Nexted -> return previousState.copy(navState = NavState.Next())
            is OnboardingResult.Exit -> {
                Services.eventHandler?.logResult(result, "Intro_Exit")
                previousState.copy(navState = NavState.Exit())
            }
            is OnboardingResult.FAQRequested -> {
                Services.eventHandler?.logResult(result, "Intro_FAQ_Tap")
                previousState.copy(navState = NavState.FAQ())
            }
            is OnboardingResult.PageChanged -> {
                Services.eventHandler?.logResult(result, "Intro_Next_SwipeOrTap")
                previousState.copy(currentPage = result.index)
            }
            is OnboardingResult.Navigated -> return previousState.copy(navState = NavState.None())
        }
    }

}
