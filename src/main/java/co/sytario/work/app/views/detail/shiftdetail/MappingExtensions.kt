/*
 * Maps a ShiftDetailContent into the view model for an open shift's detail screen and into the one
 * for a past shift's history screen. Both mappers turn missing text into empty strings and missing
 * flags or amounts into defaults. The detail mapper also builds flex start options, adds base and
 * bonus wages with the null-tolerant sum, and rewrites the training link through
 * replaceProdWebUrl. It also turns uniform codes into readable names through
 * getModifiedUniformReqs, getTypes and getType.
 */
package co.sytario.work.app.views.detail.shiftdetail

import co.sytario.work.app.services.account.NetworkType
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.views.availableshiftlist.models.toTenths
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.FlexStartOptionViewModel
import co.sytario.work.app.views.detail.shiftdetail.fragment.models.FlexStartOptionsViewModel
import co.sytario.work.app.views.detail.shifthistorydetail.ShiftHistoryDetailViewModel
import co.sytario.work.app.views.shared.toEnum
import co.sytario.work.app.views.shared.toEnums

/**
 * A missing allTestsPassed counts as true, while missing flexStart and userIsOnWaitlist count as
 * false. NetworkType.valueOf needs networkType to be exactly the name of a NetworkType constant,
 * otherwise it throws. An empty restriction list maps to null just like a missing one.
 * hourlyTotalWage treats a missing wage as 0.0, so 15.0 with no bonus gives 15.0.
 */
fun ShiftDetailContent.toDetailViewModel() : ShiftDetailViewModel {
    return ShiftDetailViewModel(
        id = this.id,
        positionTitle = this.name ?: "",
        logoUrl = this.brand?.logoUrl ?: "",
        companyName = this.brand?.name ?: "",
        distance = this.location?.distanceInMiles?.toTenths(),
        businessRating = this.businessRating,
        websiteUrl = this.location?.url ?: "",
        startTime = this.startDate,
        endTime = this.endDate,
        flexStart = this.flexStart ?: false,
        flexStartOptionsViewModel = this.flexStartOptions?.toFlexStartOptionsViewModel(),
        hourlyWage = this.hourlyWage,
        bonusHourlyWage = this.bonusWage,
        hourlyTotalWage = listOf(this.hourlyWage, this.bonusWage).sum(),
        estimatedEarnings = this.totalWage,
        description = this.description ?: "",
        additionalNotes = this.notes ?: "",
        uniformRequirements = this.uniform?.getModifiedUniformReqs(),
        location = this.location,
        manager = this.managerProfile,
        managerOnDuty = this.managerOnDuty,
        networkType = NetworkType.valueOf(this.networkType),
        restriction = this.shiftRestrictions?.takeIf { it.isNotEmpty() }?.toEnum(),
        trainingUrl = this.brand?.trainingUrl?.replaceProdWebUrl() ?: "",
        allTestsPassed = this.allTestsPassed ?: true,
        testsDeadlineDate = this.testsDeadlineDate,
        paidBreak = this.paidBreak,
        groupInfo = this.group,
        tags = this.tags.toEnums(),
        userIsOnWaitlist = this.userIsOnWaitlist ?: false
    )
}

/**
 * A null list gives an empty options list, so the result is never null even when the shift has no
 * flex start data.
 */
fun List<FlexStartOption>?.toFlexStartOptionsViewModel() : FlexStartOptionsViewModel {
    // Every option must carry a date, pay and offset; an incomplete option is left out
    val options: List<FlexStartOptionViewModel> = this?.map {
        // Returning null here lets filterNotNull drop that option, so the other options and the
        // shift still show.
        if (it.date != null && it.estimatedPay != null && it.minuteOffset != null) {
            FlexStartOptionViewModel(
                date = it.date,
                estimatedPay = it.estimatedPay,
                minuteOffSet = it.minuteOffset
            )
        } else {
            null
        }
    }?.filterNotNull() ?: listOf()
    return FlexStartOptionsViewModel(options)
}

/**
 * A missing shiftResult yields false flags, empty reasons, zero minutes and pay, and
 * WorkerPaymentState.UNKNOWN. Both date and requestedStartTime take startDate, and the uniform is
 * passed on without the name rewriting the detail mapper applies.
 */
fun ShiftDetailContent.toHistoryViewModel() : ShiftHistoryDetailViewModel {
    // A missing hourly wage counts as 0.0, so hourlyTotalPay comes out as 0.0.
    val hourlyWage = this.hourlyWage ?: 0.0
    // hourlyTotalPay is minutes worked times the per-minute wage: 90 minutes at 12.0 an hour gives
    // 90 * 0.2 = 18.0.
    return ShiftHistoryDetailViewModel(
        isCancelled = this.shiftResult?.cancelled ?: false,
        cancellationReason = this.shiftResult?.cancelReason ?: "",
        isNoShow = this.shiftResult?.noShow ?: false,
        noShowReason = this.shiftResult?.noShowReason ?: "",
        managerFeedback = this.shiftResult?.managerFeedback ?: "",
        positionTitle = this.name ?: "",
        locationName = this.location?.name ?: "",
        address = this.addressString,
        logoUrl = this.brand?.logoUrl ?: "",
        companyName = this.brand?.name ?: "",
        requestedStartTime = this.startDate,
        date = this.startDate,
        requestedEndTime = this.endDate,
        requestedDurationInMinutes = this.shiftResult?.minutesRequested ?: 0,
        actualStartTime = this.shiftResult?.startedTime,
        actualEndTime = this.shiftResult?.endedTime,
        actualDurationInMinutes = this.shiftResult?.minutesWorked ?: 0,
        overtimeMinutes = this.shiftResult?.overtimeMinutes ?: 0,
        overtimeRate = this.shiftResult?.overtimeRate ?: 0.0,
        overtimeWage = this.shiftResult?.overtimeWage ?: 0.0,
        totalPay = this.shiftResult?.payAmount ?: 0.0,
        paymentStatus = this.shiftResult?.workerPaymentStatus ?: WorkerPaymentState.UNKNOWN,
        hourlyTotalPay = (this.shiftResult?.minutesWorked?.toLong() ?: 0L) * (hourlyWage / 60f),
        hourlyWage = hourlyWage,
        bonusHourlyWage = this.bonusWage,
        positionDetails = this.description ?: "",
        additionalNotes = this.notes ?: "",
        locationNotes = this.location?.notes ?: "",
        uniformRequirements = this.uniform,
        managerOnDuty = this.managerOnDuty,
        manager = this.managerProfile,
        locationPhone = this.location?.phone,
        groupInfo = this.group,
        tags = this.tags.toEnums()
    )
}

/**
 * Nulls add 0.0, so [12.0, null, 3.5] gives 15.5 and an empty list gives 0.0; though typed
 * Double?, the result is never null.
 */
fun List<Double?>.sum(): Double? {
    var sum = 0.0
    this.forEach {
        sum += it ?: 0.0
    }
    return sum
}

/**
 * Replaces every occurrence of the fixed base address with the web address RemoteConfig holds
 * under s_work_web_url; a string without it comes back unchanged.
 */
fun String.replaceProdWebUrl(): String {
    return this.replace("https://work.example", RemoteConfig.getString("s_work_web_url"))
}

/**
 * Other fields are kept by copy, but shirt, pants and shoes are each rebuilt, so a missing article
 * becomes a ClothingArticle whose types and colors are null.
 */
private fun UniformData.getModifiedUniformReqs(): UniformData {
    return this.copy(
        shirt = ClothingArticle(
                types = this.shirt?.types.getTypes(),
                colors = this.shirt?.colors.getColors()),
        pants = ClothingArticle(
                types = this.pants?.types.getTypes(),
                colors = this.pants?.colors.getColors()),
        shoes = ClothingArticle(
                types = this.shoes?.types.getTypes(),
                colors = this.shoes?.colors.getColors())
    )
}

/**
 * Known camel-case codes become spaced phrases, such as closedToe to closed toe; anything else is
 * only lowercased, so Black becomes black.
 */
private fun String.getType(): String {
    return when(this) {
        "tShirt" -> "tee shirt"
        "closedToe" -> "closed toe"
        "dressPants" -> "dress pants"
        "buttonDown" -> "button down"
        "nonSlip" -> "non-slip"
        else -> this.toLowerCase()
    }
}

/**
 * A null list stays null, and a list holding any collapses to one entry, so [any, tShirt] gives
 * [any type]. Otherwise every entry is kept, since getType never returns null.
 */
private fun List<String>?.getTypes(): List<String>? {
    // If a brand accepts "any" type, do not append anything else to the type list
    if (this?.contains("any") ?: false) {
        return listOf("any type")
    } else {
        return this?.mapNotNull { t -> t.getType() }
    }
}

/**
 * Works like getTypes but yields any color, and passes each color through getType too, so Navy
 * becomes navy.
 */
private fun List<String>?.getColors(): List<String>? {
    // If a brand accepts "any" color, do not append anything else to the color list
    if (this?.contains("any") ?: false) {
        return listOf("any color")
    } else {
        return this?.mapNotNull { c -> c.getType() }
    }
}
