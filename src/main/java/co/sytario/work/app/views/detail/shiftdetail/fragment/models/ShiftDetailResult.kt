/*
 * Defines the closed set of results the shift detail MVI flow can emit: shift loading states,
 * one-shot navigation or display requests, the stages of claiming, dropping and joining a
 * waitlist, account restriction changes and connectivity changes.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

import co.sytario.work.app.services.ErrorType
import co.sytario.work.app.services.shiftdetail.AccountStatus
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailViewModel

import com.coreyhorn.mvpiframework.MVIResult

import java.util.Date

/**
 * Sealed, so a when over results can be exhaustive and must change when a subtype is added.
 */
sealed class ShiftDetailResult : MVIResult() {
    data class ShiftLoaded(val shift: ShiftDetailViewModel,
                           val accountStatus: AccountStatus): ShiftDetailResult()
    /**
     * errorType defaults to null, so a failure can be reported without a known cause.
     */
    data class ShiftLoadError(val errorType: ErrorType? = null) : ShiftDetailResult()
    /**
     * Subtypes without fields are classes rather than objects, so each instance equals only
     * itself.
     */
    class ShiftLoading : ShiftDetailResult()

    class CallManager : ShiftDetailResult()
    class CallLocation : ShiftDetailResult()
    class ShowBrandTraining: ShiftDetailResult()
    class ShowDirections : ShiftDetailResult()
    class ShowLogin : ShiftDetailResult()
    class ShowWebsite : ShiftDetailResult()
    class ShowUploadDocument() : ShiftDetailResult()
    data class ChangeFlexStartTime(val flexStartDetails: FlexStartOptionViewModel): ShiftDetailResult()

    class ShiftClaimAttempted : ShiftDetailResult()
    data class ShiftClaimSuccess(val shift: ShiftDetailViewModel?) : ShiftDetailResult()
    data class ShiftClaimFailure(val errorType: ErrorType?) : ShiftDetailResult()

    class ShiftDropAttempted : ShiftDetailResult()
    class ShiftDropSuccess : ShiftDetailResult()
    class ShiftDropFailed : ShiftDetailResult()

    class ShiftWaitlistJoinAttempted : ShiftDetailResult()
    class ShiftWaitlistJoinSuccess : ShiftDetailResult()
    /**
     * Unlike ShiftClaimFailure this is not a data class, so equal errorType values do not make
     * instances equal.
     */
    class ShiftWaitlistJoinFailure(val errorType: ErrorType?) : ShiftDetailResult()

    class Navigated : ShiftDetailResult()

    data class AccountRestricted(val endDate: Date, val reason: String?): ShiftDetailResult()
    class AccountUnrestricted(): ShiftDetailResult()

    data class ConnectivityChange(val isActive: Boolean) : ShiftDetailResult()
}
