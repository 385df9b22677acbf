package co.sytario.work.app.views.detail.shiftdetail

import co.sytario.work.app.services.coordinators.global.GlobalSections

/**
 * Holds optional global sections and shift detail content; either may be null.
 */
data class ShiftDetailResponse(
        val global: GlobalSections?,
        val content: ShiftDetailContent?
)
