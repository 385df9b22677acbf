/*
 * Checks whether Google Play services is usable on the device and publishes the outcome on a
 * BehaviorSubject, which replays the latest result to subscribers that arrive after
 * fetchGoogleApiAvailability.
 */
package co.sytario.work.app.services.startup

import android.content.Context

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class GooglePlayService(val context: Context) {

    private val googlePlayResults = BehaviorSubject.create<GooglePlayResult>()
    fun googlePlayResults(): Observable<GooglePlayResult> {
        return googlePlayResults
    }

    fun fetchGoogleApiAvailability() {
        val googleApiAvailabilityResult = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context)

        // Any status other than SUCCESS is passed through in ConnectionFailure, so subscribers can
        // act on the specific GoogleApiAvailability code.
        if (googleApiAvailabilityResult == ConnectionResult.SUCCESS) {
            googlePlayResults.onNext(GooglePlayResult.ConnectionSuccess())
        } else {
            googlePlayResults.onNext(GooglePlayResult.ConnectionFailure(googleApiAvailabilityResult))
        }
    }

    sealed class GooglePlayResult {
        class ConnectionSuccess : GooglePlayResult()
        class ConnectionFailure(val connectionResult: Int) : GooglePlayResult()
    }
}
