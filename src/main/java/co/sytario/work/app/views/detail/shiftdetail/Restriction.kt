/*
 * Names the shift restriction values; toDetailViewModel derives the detail screen's restriction
 * from a non-empty shiftRestrictions list through toEnum.
 */
package co.sytario.work.app.views.detail.shiftdetail

enum class Restriction {
    ACCOUNT_INCORRECT_TIER,
    AGE_REQUIREMENT,
    CERTIFICATION_REQUIRED,
    FIRST_SHIFT_REQUIRED,
    NEGATIVE_RATING,
    SCHEDULE_CONFLICT,
    SHIFT_CANCELLED,
    SHIFT_CLAIMED,
    SHIFT_DROPPED,
    SHIFT_SELF_CLAIMED,
    SHIFT_STARTED,
    W2_INCOMPLETE,
    SHIFT_DROPPED_WITH_BONUS,
    SHIFT_OVERTIME,
    DEPOSIT_INFO_NEEDED,
    TOO_MANY_STRIKES,
    SHIFT_TOO_SOON,
    MUST_COMPLETE_ONBOARDING,
    UNKNOWN
}
