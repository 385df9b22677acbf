// Stand-in for the MVI framework com.coreyhorn.mvpiframework (see MVI.kt).
package com.coreyhorn.mvpiframework.architecture

import androidx.lifecycle.ViewModel
import com.coreyhorn.mvpiframework.MVIEvent
import com.coreyhorn.mvpiframework.MVIResult
import com.coreyhorn.mvpiframework.MVIState
import com.coreyhorn.mvpiframework.MVPISettings
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * The presenter: outlives configuration changes, owns one interactor and folds its results into
 * states, starting from the first view's initial state.
 */
abstract class MVIViewModel<E : MVIEvent, R : MVIResult, S : MVIState> : ViewModel() {

    private val events: Subject<E> = PublishSubject.create<E>().toSerialized()
    private val states: BehaviorSubject<S> = BehaviorSubject.create()
    private val disposables = CompositeDisposable()
    private var interactor: MVIInteractor<E, R>? = null

    abstract fun provideInteractor(events: Observable<E>): MVIInteractor<E, R>

    abstract fun resultToState(previousState: S, result: R): S

    fun states(): BehaviorSubject<S> = states

    /** Feeds a view's events in; the first call starts the interactor from [initialState]. */
    internal fun bind(initialState: S, viewEvents: Observable<E>): Disposable {
        if (interactor == null) {
            val provided = provideInteractor(events)
            interactor = provided
            disposables.add(provided.results()
                .doOnNext { MVPISettings.log("Result", it) }
                .scan(initialState) { state, result -> resultToState(state, result) }
                .subscribe {
                    MVPISettings.log("State", it)
                    states.onNext(it)
                })
        }
        return viewEvents.subscribe {
            MVPISettings.log("Event", it)
            events.onNext(it)
        }
    }

    override fun onCleared() {
        interactor?.disposables?.clear()
        disposables.clear()
    }
}
