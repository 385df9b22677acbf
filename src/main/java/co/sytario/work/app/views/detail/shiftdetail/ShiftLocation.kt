package co.sytario.work.app.views.detail.shiftdetail

/**
 * Every field is nullable, so consumers must handle each missing value, including zip and
 * distance.
 */
data class ShiftLocation(
        val name: String?,
        val address1: String?,
        val address2: String?,
        val city: String?,
        val state: String?,
        val zip: Int?,
        val phone: String?,
        val distanceInMiles: Double?,
        val notes: String?,
        val url: String?
)
