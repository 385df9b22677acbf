/*
 * Turns service-layer account, claimed-shift and dashboard data into view models for display. Most
 * values become strings formatted with the default locale's number formats, and missing values get
 * fixed fallbacks. Each mapper is a separate extension that reads only its receiver, and none of
 * them share state. The claimed-shift mapper formats distance through the private helper, which
 * rounds with the tenths extension.
 */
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
import java.text.DecimalFormatSymbols
import java.text.NumberFormat

/**
 * Formatters are created on every call with the default locale, so symbols, grouping and
 * separators follow the device settings.
 */
fun AccountResponse.toViewModel(): AccountResponseViewModel {
    val currencyFormat = NumberFormat.getCurrencyInstance()
    val percentFormat = NumberFormat.getPercentInstance()

    val shortenedCurrencyFormat = NumberFormat.getCurrencyInstance()
    // Used only for the hired rate, so it shows whole currency units, e.g. 25.4 shows as "$25" in
    // a US locale.
    shortenedCurrencyFormat.maximumFractionDigits = 0

    val fullFormattedString = currencyFormat.format(this.content.activity.earningsYTD)
    // Splits whole and fractional parts at the locale's decimal separator so they can be shown
    // separately, e.g. "$1,234.56" gives "$1,234" and "56"; the separator is added back below.
    val decimalSeparator = DecimalFormatSymbols.getInstance().monetaryDecimalSeparator
    val twoPieces = fullFormattedString.split(decimalSeparator)

    // The raw rating is divided by 100 so the percent formatter can scale it back up, e.g. 87
    // becomes 0.87 and shows as "87%". A missing rating shows as 100%.
    val rating = this.content.activity.rating?.let { (it.toDouble() / 100)} ?: 1.0
    val hiredRate = this.content.activity.hiredRate?.let { shortenedCurrencyFormat.format(it.toDouble()) } ?: "N/A"
    val obfuscatedAccountNumber = this.content.paymentSettings?.obfuscatedAccountNumber ?: ""


    return AccountResponseViewModel(
        isPrivateOnly = this.isPrivateNetworkOnly(),
        numberOfShifts = this.content.activity.shiftsWorked.toString(),
        rating = percentFormat.format(rating),
        hiredRate = hiredRate,
        earningsDollars = twoPieces[0],
        earningsCents = twoPieces.getOrNull(1)?.let { "$decimalSeparator$it" } ?: "",
        pendingManagerApproval = currencyFormat.format(this.content.activity.earningsPendingApproval),
        pendingPayroll = currencyFormat.format(this.content.activity.earningsPendingPayroll),
        hoursWorked = this.content.activity.bonusInfo.hoursWorked,
        bonusHoursTotal = this.content.activity.bonusInfo.hoursTotal,
        numberOfStrikes = this.content.activity.strikeInfo.activeCount,
        displayName = this.content.profile.fullName ?: "",
        address = this.content.profile.address ?: "",
        profileImageUrl = this.content.profile.avatarUrl ?: "",
        bio = if (this.content.profile.bio?.isNotEmpty() == true) {"\"${this.content.profile.bio}\""} else null,
        email = this.content.profile.email ?: "",
        phone = this.content.profile.phone?.formatAsPhoneNumber() ?: "",
        accountNumber = "************$obfuscatedAccountNumber",
        showReferAFriend = this.content.referAFriend.showFeature,
        referAmount = this.content.referAFriend.referralBonus ?: 0.0
    )
}

/**
 * The day, month and weekday texts all come from startDate, and the time range is written as
 * "start - end".
 */
fun ClaimedShift.toClaimedShiftItem(): ClaimedShiftListItem {
    return ClaimedShiftListItem(
        shiftId = this.id,
        titleText = this.name,
        employerText = this.brandName,
        locationText = this.locationName,
        distanceText = getDistanceText(this.distanceInMiles),
        dayOfWeekText = this.startDate.getDayOfWeekString(),
        dayOfMonthText = this.startDate.getDayOfMonthString(),
        monthOfYearText = this.startDate.getMonthString(),
        shiftTimesText = "${this.startDate.getTimeAndPeriodString()} - ${this.endDate.getTimeAndPeriodString()}"
    )
}

/**
 * A null distance gives an empty string. Otherwise the value is rounded to one decimal, e.g. 3.46
 * gives "3.5" and 2.0 gives "2.0".
 */
private fun getDistanceText(distance: Double?): String {
    return if (distance != null) {
        (distance.toTenths()).toString()
    } else {
        ""
    }
}

/**
 * Math.round rounds halves up, e.g. 2.25 becomes 22.5, then 23, then 2.3. For negative numbers it
 * rounds toward positive infinity, so -2.25 gives -2.2.
 */
fun Double.toTenths(): Double {
    return Math.round(this * 10.0) / 10.0
}

/**
 * The name display joins the first name with the last initial and a period, e.g. "Sam" and "Reed"
 * give "Sam R.". A missing part is dropped, and if both are missing the result is empty.
 */
fun DashboardData.toDashboardViewModel(): DashboardDataViewModel {
    return DashboardDataViewModel(
        firstNameDisplay = (firstName ?: "Sunshine") + "!",
        nameDisplay = listOfNotNull(firstName, lastName?.firstOrNull()?.let { "$it." }).joinToString(" "),
        avatarUrl = avatarUrl,
        completedShiftsText = completedShifts?.toString() ?: "0",
        completedShiftsCount = completedShifts ?: 0,
        recommendedPercentage = recommendedPercentage?.getPercentage() ?: "N/A",
        strikeCount = strikes?.toInt() ?: 0,
        payrollHoursClaimed = payrollHoursClaimed,
        availableShiftCardLogoUrls = availableShifts?.logoUrls ?: listOf(),
        availableShiftCardCount = availableShifts?.total ?: 0
    )
}
