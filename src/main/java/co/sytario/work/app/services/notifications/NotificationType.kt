/*
 * Gives each notification type a fixed string key and turns incoming key strings back into those
 * singleton objects. Each object's toString returns its key, and fromString compares the incoming
 * string against those same toString results, so each key is written only once. Any string that
 * matches no branch, including an empty one, resolves to UnknownKey, so callers never get null.
 */
package co.sytario.work.app.services.notifications

sealed class NotificationType {
    object ShiftAvailable: NotificationType() {
        override fun toString(): String {
            return "shift_available"
        }
    }

    object WaitlistShiftAvailable: NotificationType() {
        override fun toString(): String {
            return "waitlist_shift_available"
        }
    }

    object LastMinuteShift: NotificationType() {
        override fun toString(): String {
            return "last_minute_shift"
        }
    }

    object TwentyFourHourReminder: NotificationType() {
        override fun toString(): String {
            // This key starts with a digit, unlike most others, and must be matched exactly as
            // written.
            return "24_hr_alert"
        }
    }

    object TwoHourAlert: NotificationType() {
        override fun toString(): String {
            return "2_hr_alert"
        }
    }

    /**
     * This is a separate key from TwoHourAlert: when compares whole strings, so "2_hr_alert" never
     * selects this object.
     */
    object TwoHourAlertExact: NotificationType() {
        override fun toString(): String {
            return "2_hr_alert_exact"
        }
    }

    object CompleteBrandTraining: NotificationType() {
        override fun toString(): String {
            return "complete_brand_training"
        }
    }

    object CancelledShift: NotificationType() {
        override fun toString(): String {
            return "shift_cancelled"
        }
    }

    object ReminderToSubmitHours: NotificationType() {
        override fun toString(): String {
            return "submit_hours"
        }
    }

    object ReportedAsNoShow: NotificationType() {
        override fun toString(): String {
            return "no_show"
        }
    }


    /**
     * This is the fallback result. Its own key has no branch in fromString, but "unknown_key"
     * still ends up here through else.
     */
    object UnknownKey: NotificationType() {
        override fun toString(): String {
            return "unknown_key"
        }
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Shift_Available" falls to UnknownKey. An
         * object added without a branch here will also parse as UnknownKey.
         */
        fun fromString(type: String): NotificationType {
            return when (type) {
                ShiftAvailable.toString() -> ShiftAvailable
                WaitlistShiftAvailable.toString() -> WaitlistShiftAvailable
                LastMinuteShift.toString() -> LastMinuteShift
                TwentyFourHourReminder.toString() -> TwentyFourHourReminder
                TwoHourAlert.toString() -> TwoHourAlert
                TwoHourAlertExact.toString() -> TwoHourAlertExact
                CancelledShift.toString() -> CancelledShift
                ReminderToSubmitHours.toString() -> ReminderToSubmitHours
                ReportedAsNoShow.toString() -> ReportedAsNoShow
                CompleteBrandTraining.toString() -> CompleteBrandTraining
                else -> UnknownKey
            }
        }
    }
}
