// Stand-in for the MVI framework com.coreyhorn.mvpiframework (see MVI.kt).
package com.coreyhorn.mvpiframework.architecture

import com.coreyhorn.mvpiframework.MVIEvent
import com.coreyhorn.mvpiframework.MVIResult
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.Subject
import io.reactivex.subjects.UnicastSubject

/**
 * Turns events into results. Results pushed before anyone listens (even from the constructor) are
 * kept until the presenter subscribes.
 */
abstract class MVIInteractor<E : MVIEvent, R : MVIResult>(private val events: Observable<E>) {

    val disposables = CompositeDisposable()

    private val results: Subject<R> = UnicastSubject.create<R>().toSerialized()

    abstract fun eventToResult(event: E): R

    fun pushResult(result: R) {
        results.onNext(result)
    }

    /** From now on each event becomes a result. */
    fun connect() {
        disposables.add(events.subscribe { pushResult(eventToResult(it)) })
    }

    internal fun results(): Observable<R> = results
}
