/*
 * Holds the data for one shift's detail view in a single data class, with two read-only properties
 * computed from its stored fields on every access. Three fields are var (startTime,
 * estimatedEarnings and userIsOnWaitlist), so they can change after construction without building
 * a new instance.
 */
package co.sytario.work.app.views.detail.shiftdetail

import co.sytario.work.app.services.account.NetworkType
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.FlexStartOptionsViewModel
import co.sytario.work.app.views.shared.ShiftTagViewModel
import java.util.Date

/**
 * As a data class, equals, hashCode and copy use every constructor field, including the three var
 * ones. So changing one of those after an instance is stored in a hash-based collection changes
 * its hash.
 */
data class ShiftDetailViewModel(
    val id: String,
    val positionTitle: String,
    val logoUrl: String,
    val companyName: String,
    val distance: Double?,
    val businessRating: Double?,
    val websiteUrl: String?,
    var startTime: Date,
    val endTime: Date,
    val flexStart: Boolean,
    val flexStartOptionsViewModel: FlexStartOptionsViewModel?,
    val hourlyWage: Double?,
    val bonusHourlyWage: Double?,
    val hourlyTotalWage: Double?,
    var estimatedEarnings: Double?,
    val description: String,
    val additionalNotes: String,
    val uniformRequirements: UniformData?,
    val location: ShiftLocation?,
    val manager: Manager?,
    val managerOnDuty: String?,
    val networkType: NetworkType,
    val restriction: Restriction?,
    val trainingUrl: String,
    val allTestsPassed: Boolean,
    val testsDeadlineDate: Date?,
    val paidBreak: String?,
    val groupInfo: Group?,
    val tags: List<ShiftTagViewModel>,
    var userIsOnWaitlist: Boolean,
) {
    /**
     * Built as "address1, city, state zip"; a null location or null field adds nothing.
     */
    val addressString: String get() = "${location?.address1.orEmpty()}, ${location?.city.orEmpty()}, ${location?.state.orEmpty()} ${location?.zip ?: ""}"

    /**
     * networkType is a val, so this flag stays the same for the life of an instance.
     */
    val isPrivate: Boolean get() = networkType == NetworkType.PRIVATE
}
