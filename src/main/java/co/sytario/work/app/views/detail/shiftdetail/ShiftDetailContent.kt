package co.sytario.work.app.views.detail.shiftdetail

import co.sytario.work.app.services.shared.ShiftTag
import java.util.Date

/**
 * This is the content that the view will display for the shift details.
 */

data class ShiftDetailContent(
    val id: String,
    val active: Boolean?,
    val startDate: Date,
    val endDate: Date,
    val flexStart: Boolean?,
    val flexStartOptions: List<FlexStartOption>?,
    val description: String?,
    val hourlyWage: Double?,
    val bonusWage: Double?,
    val totalWage: Double?,
    val name: String?,
    val shiftRestrictions: List<String>?,
    /**
     * Uniform Details
     */
    val uniform: UniformData?,
    /**
     * Location Details
     */
    val location: ShiftLocation?,
    val managerProfile: Manager?,
    val managerOnDuty: String?,
    val networkType: String,
    /**
     * Ratings
     */
    val businessRating: Double?,
    val brand: Brand?,
    val notes: String?,
    val allTestsPassed: Boolean?,
    val testsDeadlineDate: Date?,
    /**
     * Amenities
     */
    val paidBreak: String?,
    val group: Group?,
    val tags: List<ShiftTag>?,

    /**
     * User
     */
    val shiftResult: ShiftResult?,
    val userIsOnWaitlist: Boolean?,
) {
    /**
     * Makes the address string from the shift location
     */
    val addressString: String
        get() {
            // Fields are joined in a fixed order with a comma after the street and the city and a
            // space before the zip. For example, address1 "A", city "B", state "C" and zip "D"
            // give "A, B, C D".
            val stringBuilder = StringBuilder()
            // Each separator is appended whether or not the field before it is present; a missing
            // field adds nothing.
            stringBuilder.append(location?.address1.orEmpty()).append(", ")
            stringBuilder.append(location?.city.orEmpty()).append(", ")
            stringBuilder.append(location?.state.orEmpty()).append(" ")
            stringBuilder.append(location?.zip ?: "")
            return stringBuilder.toString()
        }
}
