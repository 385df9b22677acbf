/*
 * Lists the error kinds that getErrorTypes can return.
 */
package co.sytario.work.app.services

enum class ErrorType {
    MOST_COMPLETE_ONBOARDING,
    NOT_AUTHORIZED,
    SHIFT_CLAIMED,
    SHIFT_NOT_FOUND,
    WAITLIST_FULL,
    ACCOUNT_INCORRECT_TIER,
    AGE_REQUIREMENT,
    FIRST_SHIFT_REQUIRED,
    NEGATIVE_RATING,
    SCHEDULE_CONFLICT,
    SHIFT_CANCELLED,
    SHIFT_DROPPED,
    SHIFT_SELF_CLAIMED,
    SHIFT_STARTED,
    W2_INCOMPLETE,
    SHIFT_DROPPED_WITH_BONUS,
    SHIFT_OVERTIME,
    DEPOSIT_INFO_NEEDED,
    TOO_MANY_STRIKES,
    SHIFT_TOO_SOON,
    /**
     * Returned by getErrorTypes for the name MUST_COMPLETE_ONBOARDING.
     */
    MUST_COMPLETE_ONBOARDING,
    /**
     * Fallback for any message name that getErrorTypes does not recognize.
     */
    DEFAULT
}
