/*
 * Closed set naming which operation a retry repeats: claim, drop, waitlist join or fetch.
 */
package co.sytario.work.app.views.detail.shiftdetail.fragment.models

sealed class RetryType {
    class ClaimShift : RetryType()
    class DropShift : RetryType()
    class JoinWaitlist : RetryType()
    class FetchShift : RetryType()
}
