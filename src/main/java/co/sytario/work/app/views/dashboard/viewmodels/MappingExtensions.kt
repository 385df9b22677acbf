package co.sytario.work.app.views.dashboard.viewmodels

import co.sytario.work.app.extensions.formatAsPhoneNumber
import co.sytario.work.app.extensions.getDayOfMonthString
import co.sytario.work.app.extensions.getDayOfWeekString
import co.sytario.work.app.extensions.getMonthString
import co.sytario.work.app.extensions.getTimeAndPeriodString
import co.sytario.work.app.services.account.AccountResponse
import co.sytario.work.app.services.adapters.getPercentage
import co.sytario.work.app.services.dashboard.DashboardData
import co.sytario.work.app.services.shifts.ClaimedShift
import co.sytario.work.app.views.account.AccountResponseViewModel
import java.text.NumberFormat

/**
 * Builds display strings for the account screen; all currency and percent formats follow the
 * device's default locale.
 */
fun AccountResponse.toViewModel(): AccountResponseViewModel {
    val currencyFormat = NumberFormat.getCurrencyInstance()
    val percentFormat = NumberFormat.getPercentInstance()

    val shortenedCurrencyFormat = NumberFormat.getCurrencyInstance()
    // Whole units only, so a hired rate of 25.4 shows as "$25" in a US locale.
    shortenedCurrencyFormat.maximumFractionDigits = 0

    val fullFormattedString = currencyFormat.format(this.content.activity.earningsYTD)
    // Splits whole and fractional parts so they can be shown separately, e.g. "$1,234.56" gives
    // "$1,234" and "56"; the "." is added back below.
    val twoPieces = fullFormattedString.split(".")

    // Rating arrives as a whole percent: 87 becomes 0.87, which percentFormat shows as "87%". A
    // missing rating shows as "100%".
    val rating = this.content.activity.rating?.let { (it.toDouble() / 100)} ?: 1.0
    val hiredRate = this.content.activity.hiredRate?.let { shortenedCurrencyFormat.format(it.toDouble()) } ?: "N/A"
    // Only these trailing characters are shown, after a fixed run of asterisks.
    val obfuscatedAccountNumber = this.content.paymentSettings?.obfuscatedAccountNumber ?: ""


    return AccountResponseViewModel(
        isPrivateNetworkOnly = this.isPrivateNetworkOnly,
        shiftsWorked = this.content.activity.shiftsWorked.toString(),
        rating = percentFormat.format(rating),
        hiredRate = hiredRate,
        earningsYTDFirst = twoPieces[0],
        earningsYTDSecond = ".${twoPieces[1]}",
        earningsStatus = currencyFormat.format(this.content.activity.earningsPendingApproval),
        earningsPayroll = currencyFormat.format(this.content.activity.earningsPendingPayroll),
        bonusHoursWorked = this.content.activity.bonusInfo.hoursWorked,
        bonusHoursTotal = this.content.activity.bonusInfo.hoursTotal,
        strikesCount = this.content.activity.strikeInfo.activeCount,
        dashboardTitle = this.content.profile.fullName ?: "",
        dashboardSubtitle = this.content.profile.address ?: "",
        profileImageUrl = this.content.profile.avatarUrl ?: "",
        profileBioDescription = if (this.content.profile.bio?.isNotEmpty() == true) {"\"${this.content.profile.bio}\""} else null,
        profileRepEmail = this.content.profile.email ?: "",
        profileRepPhone = this.content.profile.phone?.formatAsPhoneNumber() ?: "",
        accountNumber = "************$obfuscatedAccountNumber",
        showFeature = this.content.referAFriend.showFeature,
        referralBonus = this.content.referAFriend.referralBonus ?: 0.0
    )
}

fun ClaimedShift.toClaimedShiftItem(): ClaimedShiftListItem {
    return ClaimedShiftListItem(
        shiftId = this.id,
        name = this.name,
        brandName = this.brandName,
        locationName = this.locationName,
        distance = getDistanceText(this.distanceInMiles),
        dayOfWeek = this.startDate.getDayOfWeekString(),
        dayOfTheMonth = this.startDate.getDayOfMonthString(),
        month = this.startDate.getMonthString(),
        timeString = "${this.startDate.getTimeAndPeriodString()} - ${this.endDate.getTimeAndPeriodString()}"
    )
}

/**
 * A null distance gives empty text rather than a number.
 */
private fun getDistanceText(distance: Double?): String {
    return if (distance != null) {
        (distance.toTenths()).toString()
    } else {
        ""
    }
}

/**
 * Rounds to one decimal place, e.g. 3.46 gives 3.5 and 3.44 gives 3.4.
 */
fun Double.toTenths(): Double {
    return Math.round(this * 10.0) / 10.0
}

/**
 * With no first name, the greeting falls back to "Sunshine!".
 */
fun DashboardData.toDashboardViewModel(): DashboardDataViewModel {
    return DashboardDataViewModel(
        usersName = (firstName ?: "Sunshine") + "!",
        repoUserName = "$firstName ${lastName?.first()}.",
        profileImageUrl = avatarUrl,
        snagCount = completedShifts?.toString() ?: "0",
        availableShiftCount = completedShifts ?: 0,
        avRating = recommendedPercentage?.getPercentage() ?: "N/A",
        strikeCount = strikes?.toInt() ?: 0,
        bonusHours = payrollHoursClaimed,
        logoUrlList = availableShifts?.logoUrls ?: listOf(),
        availableShiftTotal = availableShifts?.total ?: 0
    )
}
