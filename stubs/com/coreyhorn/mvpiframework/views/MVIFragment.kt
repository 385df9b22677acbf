// Stand-in for the MVI framework com.coreyhorn.mvpiframework (see MVI.kt).
package com.coreyhorn.mvpiframework.views

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.coreyhorn.mvpiframework.MVIEvent
import com.coreyhorn.mvpiframework.MVIResult
import com.coreyhorn.mvpiframework.MVIState
import com.coreyhorn.mvpiframework.architecture.MVIViewModel
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.Subject

abstract class MVIFragment<E : MVIEvent, R : MVIResult, S : MVIState> : Fragment() {

    private val connection = MVIViewConnection<E, R, S>()

    abstract var lifecycleOwner: LifecycleOwner

    val events: Subject<E> = connection.events

    val disposables = CompositeDisposable()

    abstract fun initialState(): S

    abstract fun presenterProvider(): MVIViewModel<E, R, S>

    abstract fun setupViewBindings(view: View)

    abstract fun renderState(view: View, state: S)

    override fun onStart() {
        super.onStart()
        view?.let {
            connection.bind(it, presenterProvider(), ::initialState, ::setupViewBindings, ::renderState, disposables)
        }
    }

    override fun onDestroyView() {
        connection.unbindView(disposables)
        super.onDestroyView()
    }

    override fun onDestroy() {
        connection.unbindEvents()
        super.onDestroy()
    }
}
