// Stand-in for the MVI framework com.coreyhorn.mvpiframework (see MVI.kt).
package com.coreyhorn.mvpiframework.views

import android.view.View
import com.coreyhorn.mvpiframework.MVIEvent
import com.coreyhorn.mvpiframework.MVIResult
import com.coreyhorn.mvpiframework.MVIState
import com.coreyhorn.mvpiframework.architecture.MVIViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.Subject
import io.reactivex.subjects.UnicastSubject

/**
 * What a fragment and an activity share: events are kept until the presenter is bound, each new
 * view gets its bindings once and is rendered on the main thread with the latest state, then with
 * each newer one. A state that a newer one has replaced while it waited on the main thread is not
 * rendered, so an event sent from a render takes effect before the next render.
 */
internal class MVIViewConnection<E : MVIEvent, R : MVIResult, S : MVIState> {

    val events: Subject<E> = UnicastSubject.create<E>().toSerialized()
    private var eventsLink: Disposable? = null
    private var boundView: View? = null

    fun bind(
        view: View,
        presenter: MVIViewModel<E, R, S>,
        initialState: () -> S,
        setupViewBindings: (View) -> Unit,
        renderState: (View, S) -> Unit,
        disposables: CompositeDisposable
    ) {
        bindPresenter(presenter, initialState)
        if (boundView === view) return
        boundView = view
        setupViewBindings(view)
        disposables.add(presenter.states()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { if (boundView === view && presenter.states().value === it) renderState(view, it) })
    }

    fun bindPresenter(presenter: MVIViewModel<E, R, S>, initialState: () -> S) {
        if (eventsLink == null) eventsLink = presenter.bind(initialState(), events)
    }

    fun unbindView(disposables: CompositeDisposable) {
        boundView = null
        disposables.clear()
    }

    fun unbindEvents() {
        eventsLink?.dispose()
    }
}
