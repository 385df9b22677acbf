/*
 * Turns onboarding view events and coordinator signals into onboarding results, all through
 * pushResult. The coordinator subscriptions are added to the interactor's disposables, so their
 * lifetime is tied to it.
 */
package co.sytario.work.app.views.onboarding

import com.coreyhorn.mvpiframework.architecture.MVIInteractor
import com.coreyhorn.mvpiframework.disposeWith

import io.reactivex.Observable

class OnboardingInteractor(events: Observable<OnboardingEvent>) :
        MVIInteractor<OnboardingEvent, OnboardingResult>(events) {

    /**
     * The four coordinator streams are subscribed before connect() is called. They are
     * PublishSubjects, so a signal sent while no interactor is subscribed is lost and not
     * replayed.
     */
    init {
        OnboardingCoordinator.applications()
                .map { OnboardingResult.Applied() }
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        OnboardingCoordinator.nexts()
                .map { OnboardingResult.Nexted() }
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        OnboardingCoordinator.exits()
                .map { OnboardingResult.Exit() }
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        // FAQRequested only arrives this way; no OnboardingEvent maps to it.
        OnboardingCoordinator.faqRequests()
                .map { OnboardingResult.FAQRequested() }
                .subscribe { pushResult(it) }
                .disposeWith(disposables)

        connect()
    }

    override fun eventToResult(event: OnboardingEvent): OnboardingResult {
        // This when is used as an expression over a sealed class, so it must stay exhaustive.
        return when (event) {
            is OnboardingEvent.Next -> OnboardingResult.Nexted()
            is OnboardingEvent.Apply -> OnboardingResult.Applied()
            is OnboardingEvent.PageChanged -> OnboardingResult.PageChanged(event.index)
            is OnboardingEvent.Navigated -> OnboardingResult.Navigated()
            is OnboardingEvent.Exit -> OnboardingResult.Exit()
        }
    }

}
