// Stand-in for the MVI framework com.coreyhorn.mvpiframework, which no registry serves: a small
// replacement written from the app's callers, with only the members they use.
package com.coreyhorn.mvpiframework

import android.util.Log
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

open class MVIEvent

open class MVIResult

open class MVIState

object MVPISettings {
    /** When true, events, results and states are written to the log. */
    var loggingEnabled = false

    internal fun log(kind: String, item: Any?) {
        if (loggingEnabled) Log.d("MVPI", "$kind: $item")
    }
}

infix fun Disposable.disposeWith(disposables: CompositeDisposable) {
    disposables.add(this)
}
