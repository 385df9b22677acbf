// Stand-in for the MVI framework com.coreyhorn.mvpiframework (see MVI.kt).
package com.coreyhorn.mvpiframework.views

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.coreyhorn.mvpiframework.MVIEvent
import com.coreyhorn.mvpiframework.MVIResult
import com.coreyhorn.mvpiframework.MVIState
import com.coreyhorn.mvpiframework.architecture.MVIViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.Subject

abstract class MVIActivity<E : MVIEvent, R : MVIResult, S : MVIState> : AppCompatActivity() {

    private val connection = MVIViewConnection<E, R, S>()

    abstract var lifecycleOwner: LifecycleOwner

    val events: Subject<E> = connection.events

    val disposables = CompositeDisposable()

    abstract fun initialState(): S

    abstract fun presenterProvider(): MVIViewModel<E, R, S>

    abstract fun setupViewBindings(view: View)

    abstract fun renderState(view: View, state: S)

    /** The presenter and its interactor are there before the subclass's onCreate sends anything. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connection.bindPresenter(presenterProvider(), ::initialState)
    }

    override fun onStart() {
        super.onStart()
        connection.bind(findViewById(android.R.id.content), presenterProvider(), ::initialState, ::setupViewBindings, ::renderState, disposables)
    }

    override fun onDestroy() {
        connection.unbindView(disposables)
        connection.unbindEvents()
        super.onDestroy()
    }
}
