/*
 * Maps an error payload to ErrorType values: ErrorBody carries an optional Message list,
 * getErrorTypes turns each named message into a type, and getFirstError keeps only the first.
 */
package co.sytario.work.app.services

/**
 * Returns null for a null list, and also for an empty or all-unnamed one.
 */
fun List<Message>?.getFirstError(): ErrorType? {
    return this.getErrorTypes()?.firstOrNull();
}

fun List<Message>?.getErrorTypes(): List<ErrorType>? {
    val list = ArrayList<ErrorType>()

    this?.forEach { message ->
        message.name?.let {
            // The match is exact and case-sensitive; any unlisted name becomes DEFAULT rather than
            // failing.
            val errorType = when(message.name) {
                "MUST_COMPLETE_ONBOARDING" -> ErrorType.MUST_COMPLETE_ONBOARDING
                "NOT_AUTHORIZED" -> ErrorType.NOT_AUTHORIZED
                "SHIFT_CLAIMED" -> ErrorType.SHIFT_CLAIMED
                "SHIFT_NOT_FOUND" -> ErrorType.SHIFT_NOT_FOUND
                "WAITLIST_FULL" -> ErrorType.WAITLIST_FULL
                "ACCOUNT_INCORRECT_TIER" -> ErrorType.ACCOUNT_INCORRECT_TIER
                "AGE_REQUIREMENT" -> ErrorType.AGE_REQUIREMENT
                "FIRST_SHIFT_REQUIRED" -> ErrorType.FIRST_SHIFT_REQUIRED
                "NEGATIVE_RATING" -> ErrorType.NEGATIVE_RATING
                "SCHEDULE_CONFLICT" -> ErrorType.SCHEDULE_CONFLICT
                "SHIFT_CANCELLED" -> ErrorType.SHIFT_CANCELLED
                "SHIFT_DROPPED" -> ErrorType.SHIFT_DROPPED
                "SHIFT_SELF_CLAIMED" -> ErrorType.SHIFT_SELF_CLAIMED
                "SHIFT_STARTED" -> ErrorType.SHIFT_STARTED
                "W2_INCOMPLETE" -> ErrorType.W2_INCOMPLETE
                "SHIFT_DROPPED_WITH_BONUS" -> ErrorType.SHIFT_DROPPED_WITH_BONUS
                "SHIFT_OVERTIME" -> ErrorType.SHIFT_OVERTIME
                "DEPOSIT_INFO_NEEDED" -> ErrorType.DEPOSIT_INFO_NEEDED
                "TOO_MANY_STRIKES" -> ErrorType.TOO_MANY_STRIKES
                "SHIFT_TOO_SOON" -> ErrorType.SHIFT_TOO_SOON
                else -> ErrorType.DEFAULT
            }
            list.add(errorType)
        }
    }

    // Null input gives null, while a non-null list gives a read-only list, possibly empty.
    return if (this != null) list.toList() else null
}

data class ErrorBody(
    val messages: List<Message>?
)
