/*
 * Relays confirmed document id arrays from TOCFragment to a subscribed PactSafeActivity; the
 * PublishSubject keeps no history, so unobserved emissions are lost.
 */
package co.sytario.work.app.views.pactsafe

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object PactSafeCoordinator {
    private val documentConfirms = PublishSubject.create<Array<String>>()

    fun confirmDocuments(documentIds: Array<String>) {
        documentConfirms.onNext(documentIds)
    }

    fun documentConfirmations(): Observable<Array<String>> {
        return documentConfirms
    }
}
