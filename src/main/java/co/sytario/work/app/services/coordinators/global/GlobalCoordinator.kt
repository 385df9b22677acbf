/*
 * Turns each global response pushed through publishToGlobalStream into at most one follow-up
 * action: an update screen, a web page for a no-show or clock-out shift, or strike display plus a
 * new account status. Responses go into a subject that replays its latest value, and a
 * subscription made at construction skips any response equal to the one before it. Account status
 * is published on a second subject that replays its latest value to new subscribers.
 */
package co.sytario.work.app.services.coordinators.global

import android.content.Context
import android.content.Intent

import co.sytario.work.app.views.ForceUpdateActivity
import co.sytario.work.app.views.strikes.StrikeActivity
import co.sytario.work.app.views.webview.WebViewActivity

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class GlobalCoordinator(val context: Context) : IGlobalCoordinator {
    /**
     * An optional update prompt shows only while this is false; this class only reads it, never
     * sets it.
     */
    override var seenSoftForce: Boolean = false
    private val globalStream = BehaviorSubject.create<GlobalResponse>()
    private val accountRestrictionStream = BehaviorSubject.create<AccountRestrictionStatus>()

    init {
        globalStream
            .distinctUntilChanged()
            .subscribe {
                handleGlobalResponse(it)
            }
    }

    override fun clearAllStreams() {
        // Sends a sections object with every field null; because global itself is non-null, the
        // handler falls through to the last branch and publishes Unrestricted.
        globalStream.onNext(GlobalResponse(GlobalSections(null, null, null, null, null, null)))
    }

    override fun globalStream(): Observable<GlobalResponse> {
        return globalStream
    }
    override fun accountRestrictionStream(): Observable<AccountRestrictionStatus> {
        return accountRestrictionStream
    }

    override fun publishToGlobalStream(globalResponse: GlobalResponse) = globalStream.onNext(globalResponse)

    private fun handleGlobalResponse(globalResponse: GlobalResponse) {
        // A response whose global is null triggers nothing.
        val global = globalResponse.global ?: return
        // The update screen wins over every other section when the update is required, or when it
        // is optional and the soft prompt has not been seen.
        if (global.applicationUpdate != null && ((!global.applicationUpdate.required && !seenSoftForce) || global.applicationUpdate.required) ) {
            val intent = Intent(context, ForceUpdateActivity::class.java)
            intent.putExtra("updateMessage", global.applicationUpdate.reason ?: "")
            intent.putExtra("updateRequired", global.applicationUpdate.required)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        else if (!global.noShow.isNullOrEmpty()) {
            WebViewActivity.start(context, "WEB_NO_SHOW", null, global.noShow.first().id, null)
        }
        else if (!global.clockOut.isNullOrEmpty()) {
            WebViewActivity.start(context, "WEB_SUBMIT_HOURS", null, global.clockOut.first().id, null)
        } else {
            // Strikes and account status are handled only when neither an update prompt nor a
            // shift page was opened.
            if (global.strikes != null) {
                StrikeActivity.start(context, global.strikes)
            }
            if (global.accountLock != null) {
                accountRestrictionStream.onNext(
                        AccountRestrictionStatus.Locked(
                                reason = global.accountLock.reason
                        )
                )
            } else if (global.accountRestriction != null) {
                accountRestrictionStream.onNext(
                        AccountRestrictionStatus.Restricted(
                                endDate = global.accountRestriction.endDate,
                                reason = global.accountRestriction.reason
                        )
                )
            } else {
                accountRestrictionStream.onNext(
                        AccountRestrictionStatus.Unrestricted()
                )
            }
        }
    }




}
