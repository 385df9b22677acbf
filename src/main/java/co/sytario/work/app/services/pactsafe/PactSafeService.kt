/*
 * Wraps a Retrofit API that fetches documents needing agreement and posts agreement, and publishes
 * results through two Rx subjects instead of return values. getPactSafeRequiredCollection pushes
 * the filtered list into a BehaviorSubject. postPactSafeConfirm emits a Success or Error on a
 * PublishSubject and then replaces the cached list with an empty one. Both calls return quietly
 * without a request when no auth token is available.
 */
package co.sytario.work.app.services.pactsafe

import co.sytario.work.app.services.NETWORK_TIMEOUT_MS
import co.sytario.work.app.services.Services
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

class PactSafeService(val retrofit: Retrofit): IPactSafeService {
    /**
     * Retrofit builds this implementation from the annotated SeekerMpi interface.
     */
    private val mpi: SeekerMpi = retrofit.create(SeekerMpi::class.java)

    interface SeekerMpi {
        @GET("v1/workusers/pactsafe/documents?group=2")
        fun fetchPactSafeDocuments(@Header("Authorization") authToken: String): Single<Result<PactSafeResponse>>

        @POST("v1/workusers/pactsafe/documents")
        fun postPactSafe(@Header("Authorization") authToken: String, @Body pactSafePost: PactSafePost): Single<Result<Void>>
    }

    override fun pactSafeConfirmStream(): Observable<PactSafeServicePostResponse> =
        pactSafeConfirmResponse

    /**
     * Debounce keeps only the last list from a 500 ms burst, so a list followed within 500 ms by
     * an empty one yields nothing once the filter drops the empty list.
     */
    override fun pactSafeRequiredCollectionStream(): Observable<ArrayList<PactSafeGetCollectionItem>> =
        pactSafeRequiredCollection
            .debounce(500, TimeUnit.MILLISECONDS)
            .filter { it.isNotEmpty() }
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * As a PublishSubject, it does not replay: subscribers see only confirmations emitted after
     * they subscribe.
     */
    private val pactSafeConfirmResponse = PublishSubject.create<PactSafeServicePostResponse>()
    /**
     * New subscribers immediately receive the latest list, which may be an empty one left by a
     * post or a failure.
     */
    private val pactSafeRequiredCollection = BehaviorSubject.create<ArrayList<PactSafeGetCollectionItem>>()

    override fun postPactSafeConfirm(documentVersionIds: List<String>) {
        val authenticationData = Services.authenticationCoordinator?.authenticationIdAndToken ?: return
        mpi.postPactSafe("Bearer ${authenticationData.authToken}", PactSafePost(documentVersionIds, UpdateStatus.Agreed))
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                // A network failure or an error status is a failure, not an agreement.
                val response = result.response()
                // Result holds either a response or an error; an HTTP error status has no error,
                // so it is wrapped in an HttpException.
                pactSafeConfirmResponse.onNext(if (response?.isSuccessful == true) {
                    PactSafeServicePostResponse.Success(documentVersionIds)
                } else {
                    PactSafeServicePostResponse.Error(result.error() ?: HttpException(response!!))
                })
                // Clearing the list after any outcome means a later subscriber gets no stale
                // documents.
                pactSafeRequiredCollection.onNext(arrayListOf())
            }, { throwable ->
                pactSafeConfirmResponse.onNext(PactSafeServicePostResponse.Error(throwable))
                pactSafeRequiredCollection.onNext(arrayListOf())
            })
    }

    override fun getPactSafeRequiredCollection() {
        val authenticationData = Services.authenticationCoordinator?.authenticationIdAndToken ?: return
        mpi.fetchPactSafeDocuments("Bearer ${authenticationData.authToken}")
            .subscribeOn(Schedulers.computation())
            .timeout(NETWORK_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if(result.isError || result.response() == null) {
                    // Result errors and missing responses share one failure path that logs the
                    // event and publishes an empty list.
                    Services.eventHandler?.logEvent("PactSafeFetchFailure", null)
                    pactSafeRequiredCollection.onNext(arrayListOf())
                    return@subscribe
                }
                val response = result.response()
                val pactSafeResponse = response?.body()
                if(pactSafeResponse != null && response?.isSuccessful == true) {
                    // Documents with a null or empty version id are dropped; for example, three
                    // documents with one blank id yield two. A missing list becomes empty.
                    val required = pactSafeResponse.content.requiredDocuments?.filter { doc ->
                        !doc.documentVersionId.isNullOrEmpty()
                    } ?: arrayListOf()
                    // The spread copy produces the ArrayList type the subject carries.
                    pactSafeRequiredCollection.onNext(arrayListOf(*required.toTypedArray()))
                } else {
                    Services.eventHandler?.logEvent("PactSafeFetchFailure", null)
                    pactSafeRequiredCollection.onNext(arrayListOf())
                }
            }, {
                // Stream errors (e.g. the timeout) fail the fetch like the cases above.
                Services.eventHandler?.logEvent("PactSafeFetchFailure", null)
                pactSafeRequiredCollection.onNext(arrayListOf())
            })
    }
}
