/*
 * Groups the optional sections of one global response; the coordinator skips a response equal to
 * the previous one.
 */
package co.sytario.work.app.services.coordinators.global

data class GlobalSections(
    val accountLock: AccountLockedResponse?,
    val accountRestriction: AccountRestrictionResponse?,
    val applicationUpdate: ApplicationUpdateResponse?,
    val clockOut: List<ClockOutShiftIdList>?,
    val noShow: List<NoShowShiftIdList>?,
    val strikes: List<Strike>?
)
