/*
 * Sends four shift requests (detail, claim, drop, waitlist join) and publishes their outcomes on
 * one PublishSubject per operation instead of returning them. Each action method builds a Bearer
 * header from the token held by Services.authenticationCoordinator, issues the call through the
 * Retrofit interface SnagWorkMpi and maps the wrapped Result into that operation's sealed result
 * type. Transport failures and null responses become plain errors, selected HTTP codes become
 * typed errors, and 412 error bodies are decoded for a server-supplied error type. The subjects
 * replay nothing, so a caller must subscribe to the matching results stream before calling the
 * action. Outcomes of several requests share one stream and are told apart by shift id.
 */
package co.sytario.work.app.services.shiftdetail

import co.sytario.work.app.services.ErrorBody
import co.sytario.work.app.services.ErrorType
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.getFirstError
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailResponse

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * An Error matches on its stored shiftId and a Success on the id inside its response content, so a
 * Success with null content never matches any id.
 */
fun ShiftDetailServiceResult.idEquals(id: String): Boolean {
    return when (this) {
        is ShiftDetailServiceResult.Error -> this.shiftId == id
        is ShiftDetailServiceResult.Success -> this.shiftDetailResponse.content?.id == id
    }
}

class ShiftDetailService(val retrofit: Retrofit) : IShiftDetailService {
    /**
     * Retrofit builds the implementation of the annotated interface below, and every request in
     * this class goes through it.
     */
    private val mpi: SnagWorkMpi = retrofit.create(SnagWorkMpi::class.java)
    /**
     * PublishSubject delivers only to current subscribers; onNext is only called after
     * observeOn(mainThread), so calls on any one subject never overlap.
     */
    private val shiftResults: PublishSubject<ShiftDetailServiceResult> = PublishSubject.create()
    private val shiftClaimResults: PublishSubject<ShiftClaimResult> = PublishSubject.create()
    private val shiftDropResults: PublishSubject<ShiftDropResult> = PublishSubject.create()
    private val shiftWaitlistJoinResults: PublishSubject<ShiftWaitlistJoinResult> = PublishSubject.create()


    /**
     * Every branch of the mapping below publishes exactly one result for this id on shiftResults;
     * invalidateCachedWorker is passed through as a query flag.
     */
    override fun getShiftDetails(id: String, invalidateCachedWorker: Boolean) {
        val authToken =
            Services.authenticationCoordinator?.authenticationIdAndToken?.authToken
        // Subscription is moved to the computation scheduler and result handling to the main
        // thread, so subscribers of every subject receive results there.
        mpi.getShiftDetail("Bearer $authToken", id, invalidateCachedWorker)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { shiftDetailResponseResult: Result<ShiftDetailResponse> ->
                when {
                    // isError is true when the call threw instead of producing an HTTP response,
                    // as on a network failure; that case and a missing response both give a
                    // generic Error.
                    shiftDetailResponseResult.isError || shiftDetailResponseResult.response() == null -> {
                        shiftResults.onNext(ShiftDetailServiceResult.Error(id))
                    }
                    else -> {
                        val response = shiftDetailResponseResult.response()
                        val body = response?.body()

                        when {
                            // 404 is checked before success so a missing shift is reported as
                            // SHIFT_NOT_FOUND; a 2xx whose body parsed to null, such as a 204,
                            // falls through to the generic Error.
                            response?.code() == 404 ->
                                shiftResults.onNext(ShiftDetailServiceResult.Error(id, ErrorType.SHIFT_NOT_FOUND))
                            body != null && response?.isSuccessful == true -> shiftResults.onNext(ShiftDetailServiceResult.Success(body))
                            else -> shiftResults.onNext(ShiftDetailServiceResult.Error(id))
                        }
                    }
                }
            }
    }

    /**
     * Sends minutesOffset in the request body and publishes one ShiftClaimResult for the id on
     * every branch below.
     */
    override fun claimShift(id: String, minutesOffset: Int) {
        val authToken =
            Services.authenticationCoordinator?.authenticationIdAndToken?.authToken

        mpi.claimShift("Bearer $authToken", id, ClaimShiftRequest(minutesOffset))
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { claimResponseResult: Result<ShiftDetailResponse> ->

                when {
                    // Transport failure: the Error keeps its errorType default of
                    // ErrorType.DEFAULT.
                    claimResponseResult.isError -> {
                        shiftClaimResults.onNext(ShiftClaimResult.Error(id))
                    }
                    else -> {
                        val response = claimResponseResult.response()
                        when {
                            response == null ->
                                shiftClaimResults.onNext(ShiftClaimResult.Error(id))
                            // Any 2xx confirms the claim, even when the body is empty and content
                            // is therefore null.
                            response.isSuccessful -> {
                                shiftClaimResults.onNext(
                                    ShiftClaimResult.ClaimConfirmed(
                                        id,
                                        response.body()?.content
                                    )
                                )
                            }
                            else -> {
                                // Only 412 and 403 get a specific errorType; every other failing
                                // code, 404 included, becomes a generic Error.
                                when (response.code()) {
                                    412 -> {
                                        try {
                                            // The converter comes from the factories registered on
                                            // this Retrofit, so the error body is decoded in the
                                            // same configured format as success bodies.
                                            val converter = retrofit.responseBodyConverter<ErrorBody>(
                                                ErrorBody::class.java,
                                                ErrorBody::class.java.annotations
                                            )
                                            // If errorBody() is null, the !! throws and the catch
                                            // below still publishes a generic Error, as it does
                                            // when conversion itself fails.
                                            val errorBody = converter.convert(response.errorBody()!!)

                                            // errorBody may be null here, so getFirstError can be
                                            // called on a null messages value.
                                            val errorType = errorBody?.messages.getFirstError()

                                            shiftClaimResults.onNext(ShiftClaimResult.Error(id, errorType))
                                        } catch (e: Exception) {
                                            shiftClaimResults.onNext(ShiftClaimResult.Error(id))
                                        }
                                    }
                                    // 403 maps straight to NOT_AUTHORIZED without reading the
                                    // body.
                                    403 -> shiftClaimResults.onNext(
                                        ShiftClaimResult.Error(
                                            id,
                                            ErrorType.NOT_AUTHORIZED
                                        )
                                    )
                                    else -> shiftClaimResults.onNext(ShiftClaimResult.Error(id))
                                }
                            }
                        }
                    }
                }
            }
    }

    override fun shiftDetailResults(): Observable<ShiftDetailServiceResult> = shiftResults

    override fun shiftClaimResults(): Observable<ShiftClaimResult> =
        shiftClaimResults

    /**
     * The drop endpoint returns Result<Void>, so success is judged by the status code alone; one
     * ShiftDropResult is published per call.
     */
    override fun dropShift(id: String, reason: String) {
        val authToken =
            Services.authenticationCoordinator?.authenticationIdAndToken?.authToken
        mpi.dropShift("Bearer $authToken", id, DropShiftRequest(reason))
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { dropResponseResult: Result<Void> ->
                when {
                    dropResponseResult.isError -> {
                        shiftDropResults.onNext(ShiftDropResult.Error(id))
                    }
                    else -> {
                        val response = dropResponseResult.response()
                        when {
                            response == null ->
                                shiftDropResults.onNext(ShiftDropResult.Error(id))
                            response.isSuccessful -> shiftDropResults.onNext(ShiftDropResult.DropConfirmed(id))
                            else -> {
                                when (response.code()) {
                                    // Unlike claimShift, a drop treats 404 as SHIFT_NOT_FOUND and
                                    // has no 403 case, so a 403 here becomes a generic Error.
                                    404 -> {
                                        shiftDropResults.onNext(ShiftDropResult.Error(id, ErrorType.SHIFT_NOT_FOUND))
                                    }
                                    // The 412 body is decoded as in claimShift; a missing or
                                    // unreadable body still ends as a generic Error through the
                                    // catch.
                                    412 -> {
                                        try {
                                            val converter = retrofit.responseBodyConverter<ErrorBody>(
                                                ErrorBody::class.java,
                                                ErrorBody::class.java.annotations
                                            )
                                            val errorBody = converter.convert(response.errorBody()!!)

                                            val errorType = errorBody?.messages.getFirstError()

                                            shiftDropResults.onNext(ShiftDropResult.Error(id, errorType))
                                        } catch (e: Exception) {
                                            shiftDropResults.onNext(ShiftDropResult.Error(id))
                                        }
                                    }
                                    else -> shiftDropResults.onNext(ShiftDropResult.Error(id))
                                }
                            }
                        }
                    }
                }
            }

    }

    /**
     * No request body is sent; the codes map as in claimShift (412 decoded, 403 NOT_AUTHORIZED,
     * anything else generic), and one ShiftWaitlistJoinResult is published per call.
     */
    override fun joinWaitlist(id: String) {
        val authToken =
            Services.authenticationCoordinator?.authenticationIdAndToken?.authToken
        mpi.joinWaitlist("Bearer $authToken", id)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { waitlistResponseResult: Result<Void> ->
                when {
                    waitlistResponseResult.isError -> {
                        shiftWaitlistJoinResults.onNext(ShiftWaitlistJoinResult.Error(id))
                    }
                    else -> {
                        val response = waitlistResponseResult.response()
                        when {
                            response == null ->
                                shiftWaitlistJoinResults.onNext(ShiftWaitlistJoinResult.Error(id))
                            response.isSuccessful -> shiftWaitlistJoinResults.onNext(
                                ShiftWaitlistJoinResult.WaitlistJoinConfirmed(
                                    id
                                )
                            )
                            else -> {
                                when (response.code()) {
                                    412 -> {
                                        // A null error body or a conversion exception ends in the
                                        // catch as a generic Error.
                                        try {
                                            val converter = retrofit.responseBodyConverter<ErrorBody>(
                                                ErrorBody::class.java,
                                                ErrorBody::class.java.annotations
                                            )
                                            val errorBody = converter.convert(response.errorBody()!!)

                                            val errorType = errorBody?.messages.getFirstError()

                                            shiftWaitlistJoinResults.onNext(ShiftWaitlistJoinResult.Error(id, errorType))
                                        } catch (e: Exception) {
                                            shiftWaitlistJoinResults.onNext(ShiftWaitlistJoinResult.Error(id))
                                        }
                                    }
                                    403 -> shiftWaitlistJoinResults.onNext(
                                        ShiftWaitlistJoinResult.Error(
                                            id,
                                            ErrorType.NOT_AUTHORIZED
                                        )
                                    )
                                    else -> shiftWaitlistJoinResults.onNext(ShiftWaitlistJoinResult.Error(id))
                                }
                            }
                        }
                    }
                }
            }

    }

    /**
     * Like the other streams, drop and waitlist results are not replayed, so a late subscriber
     * misses earlier outcomes.
     */
    override fun shiftDropResults(): Observable<ShiftDropResult> = shiftDropResults

    override fun shiftWaitlistJoinResults(): Observable<ShiftWaitlistJoinResult> =
        shiftWaitlistJoinResults

    /**
     * Each call returns Single<Result<T>>, so HTTP failures and network exceptions arrive as
     * values rather than Single errors, which is why every caller checks isError and the status
     * code itself.
     */
    private interface SnagWorkMpi {
        /**
         * invalidateCachedWorker is sent as the InvalidateCachedWorker query parameter, for
         * example ?InvalidateCachedWorker=true.
         */
        @GET("v1/shifts/{id}")
        fun getShiftDetail(
            @Header("Authorization") authToken: String,
            @Path(
                "id"
            ) shiftId: String,
            @Query(
                "InvalidateCachedWorker"
            ) invalidateCachedWorker: Boolean
        ): Single<Result<ShiftDetailResponse>>

        /**
         * A claim returns the updated shift detail, whose content claimShift forwards in
         * ClaimConfirmed.
         */
        @PUT("v1/shifts/{id}/claim")
        fun claimShift(
            @Header("Authorization") authToken: String,
            @Path("id") shiftId: String,
            @Body claimShiftRequest: ClaimShiftRequest
        ): Single<Result<ShiftDetailResponse>>

        /**
         * Drop and waitlist declare Void, so only the status code and the error body can be read.
         */
        @PUT("v1/shifts/{id}/drop")
        fun dropShift(
            @Header("Authorization") authToken: String,
            @Path("id") shiftId: String,
            @Body dropShiftRequest: DropShiftRequest
        ): Single<Result<Void>>

        @PUT("v1/shifts/{id}/waitlist")
        fun joinWaitlist(
            @Header("Authorization") authToken: String,
            @Path("id") shiftId: String
        ): Single<Result<Void>>
    }
}
