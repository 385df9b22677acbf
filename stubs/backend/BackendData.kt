/*
 * Stand-in for the app's backend (work-user API, web sign-in page, announcement pages): the data
 * and in-memory state behind BackendServer. It is NOT the real service; it only answers the way
 * the app's own model classes parse, from a JSON data file given at start.
 *
 * Data file: one JSON object (unknown keys are ignored):
 *   pageSize       shifts per page of GET v2/shifts (the app sends no page size); default 10
 *   brands[]       {id, name, logoUrl?, trainingUrl?}
 *   locations[]    {id, name, address1, address2?, city, state, zip (int), phone?, latitude, longitude,
 *                   notes?, url?}
 *   announcements[]  the AWS-style list everyone gets: {id, page, title, body, androidVersion?,
 *                   validUntil? ("MM/dd/yyyy")}; the page is served at /aws/<page>
 *   workers[]      {id, email, password, firstName, lastName, avatarUrl?, address?, bio?, phone?,
 *                   latitude?, longitude? (home, for distances), networks (["PUBLIC"] / ["PRIVATE"]),
 *                   onboardingComplete, rating (fraction: 0.98), hiredRate?, bonusHoursTotal?,
 *                   earningsPendingApproval?, paymentSettings?, referAFriend?,
 *                   peoUrl? (absent: peoLink answers 412 with peoMessage),
 *                   payments[] {shiftId?, name?, description?, date | daysAgo, total,
 *                               status COMPLETE|NOSHOW|CANCELLED, pending},
 *                   strikes[] {id, date | daysAgo, brandName, reason, acknowledged?},
 *                   requiredDocuments[] {documentName, documentId, documentVersionId},
 *                   announcements[] {id, page, title, body, interval (minutes)?},
 *                   accountLock? {reason}, accountRestriction? {endDate | endInDays, reason},
 *                   applicationUpdate? {required, reason}, clockOut[] / noShow[] (shift ids)}
 *   shifts[]       {id, name, brandId, locationId,
 *                   start: startDate (ISO-8601) | startInHours (from load) | day (days from today) +
 *                          at ("HH:mm", local time),
 *                   end: endDate (ISO-8601) | hours (length; default 4),
 *                   hourlyWage, bonusWage?, description?, notes?, tags[] {type, value},
 *                   flexStartOptions[] {minuteOffset (a later start to the same end),
 *                   estimatedPay? (default: hourly wage with bonus × the hours left)}, privateNetwork?,
 *                   claimedBy? (worker id), flexMinutesOffset? (the claimed option's), waitlist[] (worker ids),
 *                   waitlistLimit? (default 2), matchedWorkers[] (worker ids), uniform?,
 *                   managerProfile?, managerOnDuty?, paidBreak?, businessRating?, allTestsPassed?,
 *                   group?, result? (the shiftResult of a worked shift),
 *                   restriction? (a Restriction name every worker gets for it while it is open,
 *                   e.g. CERTIFICATION_REQUIRED; a claim is refused with it)}
 * Relative times (startInHours, day/at, daysAgo, endInDays) become dates once, at load.
 * Money sums (earnings, account) count COMPLETE payments that are not pending; pending ones are
 * the account's earningsPendingPayroll.
 */
package stubs.backend

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.internal.bind.util.ISO8601Utils
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

internal fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
internal fun JsonObject.num(k: String): Double? = get(k)?.takeIf { it.isJsonPrimitive }?.asDouble
internal fun JsonObject.bool(k: String): Boolean? = get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean
internal fun JsonObject.obj(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
internal fun JsonObject.list(k: String): List<JsonElement> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()
internal fun JsonObject.objs(k: String): List<JsonObject> = list(k).map { it.asJsonObject }
internal fun JsonObject.strs(k: String): List<String> = list(k).map { it.asString }

internal fun parseIso(s: String): Date = ISO8601Utils.parse(s, ParsePosition(0))

/** Dates the app sends in queries: yyyy-MM-dd'T'HH:mm:ssZ (a '+' may arrive decoded as ' '), or ISO-8601. */
internal fun parseQueryDate(s: String): Date? = s.replace(' ', '+').let { t ->
    runCatching { SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(t) }.getOrNull()
        ?: runCatching { parseIso(t) }.getOrNull()
}

/** [from] moved by whole days (local calendar), at the local time "HH:mm" when given. */
internal fun daysFrom(from: Date, days: Int, at: String? = null): Date = Calendar.getInstance().run {
    time = from
    add(Calendar.DAY_OF_YEAR, days)
    if (at != null) {
        val (h, m) = at.split(":").map { it.trim().toInt() }
        set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    time
}

private fun JsonObject.pastDate(now: Date): Date = str("date")?.let(::parseIso) ?: daysFrom(now, -(num("daysAgo") ?: 0.0).toInt())

class Payment(val shiftId: String?, val name: String?, val description: String?, val date: Date,
              val total: Double, val status: String, val pending: Boolean)

class Strike(val id: String, val date: Date, val brandName: String, val reason: String, var acknowledged: Boolean) {
    /** The worker's answer when acknowledging: true = accepted, false = contact us. */
    var accepted: Boolean? = null
}

class Worker(val json: JsonObject, now: Date) {
    val id = json.str("id")!!
    val email = json.str("email")!!
    val password = json.str("password")!!
    val firstName = json.str("firstName") ?: ""
    val lastName = json.str("lastName") ?: ""
    val networks = json.strs("networks").ifEmpty { listOf("PUBLIC") }
    var onboardingComplete = json.bool("onboardingComplete") ?: true
    var peoUrl = json.str("peoUrl")
    var accountLock: JsonObject? = json.obj("accountLock")
    var restrictionEnd: Date? = json.obj("accountRestriction")?.let { it.str("endDate")?.let(::parseIso) ?: daysFrom(now, (it.num("endInDays") ?: 0.0).toInt()) }
    val payments = json.objs("payments").map {
        Payment(it.str("shiftId"), it.str("name"), it.str("description"), it.pastDate(now), it.num("total") ?: 0.0,
            it.str("status") ?: "COMPLETE", it.bool("pending") ?: false)
    }
    val strikes = json.objs("strikes").map {
        Strike(it.str("id")!!, it.pastDate(now), it.str("brandName") ?: "", it.str("reason") ?: "", it.bool("acknowledged") ?: false)
    }
    val requiredDocuments = json.objs("requiredDocuments")
    val acceptedDocuments = mutableSetOf<String>()
    val announcements = json.objs("announcements")
    /** Drops as (shift id, reason). */
    val drops = mutableListOf<Pair<String, String>>()
    var pushId: String? = null
    val displayName get() = "$firstName ${lastName.take(1)}."
}

class Shift(val json: JsonObject, now: Date) {
    val id = json.str("id")!!
    val name = json.str("name") ?: ""
    val brandId = json.str("brandId")
    val locationId = json.str("locationId")
    val start: Date = json.str("startDate")?.let(::parseIso)
        ?: json.num("startInHours")?.let { Date(now.time + (it * 3_600_000).toLong()) }
        ?: daysFrom(now, (json.num("day") ?: 0.0).toInt(), json.str("at") ?: "09:00")
    val end: Date = json.str("endDate")?.let(::parseIso) ?: Date(start.time + ((json.num("hours") ?: 4.0) * 3_600_000).toLong())
    val hourlyWage = json.num("hourlyWage") ?: 0.0
    val bonusWage = json.num("bonusWage")
    val totalWage = payFrom(0)
    val privateNetwork = json.bool("privateNetwork") ?: false
    val flexOptions = json.objs("flexStartOptions")
    var waitlistLimit = json.num("waitlistLimit")?.toInt() ?: 2
    var claimedBy: String? = json.str("claimedBy")
    var flexOffset = json.num("flexMinutesOffset")?.toInt() ?: 0
    val waitlist = json.strs("waitlist").toMutableList()

    fun startAt(offsetMinutes: Int) = Date(start.time + offsetMinutes * 60_000L)
    /** Pay (hourly wage with bonus × hours, to the cent) from a start [offsetMinutes] later to the end. */
    fun payFrom(offsetMinutes: Int) =
        ((hourlyWage + (bonusWage ?: 0.0)) * (end.time - startAt(offsetMinutes).time) / 36_000.0).roundToLong() / 100.0
    /** Times as claimed: a flex start is a later start to the same end. */
    val claimedStart get() = startAt(flexOffset)
    val claimedEnd get() = end
}

/** Why a request is refused: HTTP status, the error `name` the app maps (getErrorTypes in ErrorBody.kt), a text. */
class Refusal(val status: Int, val name: String?, val text: String)

class BackendState(data: JsonObject, val loadedAt: Date = Date()) {
    val pageSize = data.num("pageSize")?.toInt() ?: 10
    val brands = data.objs("brands").associateBy { it.str("id")!! }
    val locations = data.objs("locations").associateBy { it.str("id")!! }
    val announcements = data.objs("announcements")
    val workers = data.objs("workers").map { Worker(it, loadedAt) }.associateBy { it.id }
    val shifts = data.objs("shifts").map { Shift(it, loadedAt) }.associateBy { it.id }
    private val bearerTokens = HashMap<String, String>()
    private val signInTokens = HashMap<String, String>()

    fun checkPassword(email: String, password: String) =
        workers.values.firstOrNull { it.email.equals(email.trim(), true) && it.password == password }
    fun issueToken(w: Worker) = UUID.randomUUID().toString().also { bearerTokens[it] = w.id }
    fun workerForToken(token: String) = bearerTokens[token]?.let { workers[it] }
    fun revokeToken(token: String) = bearerTokens.remove(token) != null
    /** One-time token the sign-in page hands to /login-redirect; the app exchanges it with `Sut`. */
    fun issueSignInToken(w: Worker) = UUID.randomUUID().toString().also { signInTokens[it] = w.id }
    fun redeemSignInToken(token: String) = signInTokens.remove(token)?.let { workers[it] }

    fun brand(s: Shift) = s.brandId?.let { brands[it] }
    fun location(s: Shift) = s.locationId?.let { locations[it] }
    fun worker(id: String?) = id?.let { workers[it] }

    fun visible(w: Worker, s: Shift) = (if (s.privateNetwork) "PRIVATE" else "PUBLIC") in w.networks
    fun matched(w: Worker, s: Shift) = w.id in s.json.strs("matchedWorkers")
    /** Upcoming, in the worker's network, not theirs; taken by others only with [includeFilled]. */
    fun available(w: Worker, s: Shift, includeFilled: Boolean) =
        visible(w, s) && s.start.after(Date()) && s.claimedBy != w.id && (s.claimedBy == null || includeFilled)
    fun claimedShifts(w: Worker) = shifts.values.filter { it.claimedBy == w.id }.sortedBy { it.claimedStart }
    fun conflicts(w: Worker, s: Shift, offset: Int) = claimedShifts(w).any {
        it !== s && it.claimedStart.before(s.end) && s.startAt(offset).before(it.claimedEnd)
    }
    fun restricted(w: Worker) = w.accountLock != null || w.restrictionEnd?.after(Date()) == true

    /** The first reason [w] can't claim [s] (a Restriction / ErrorType name), or null. */
    fun restriction(w: Worker, s: Shift, offset: Int = 0): String? = when {
        !s.start.after(Date()) -> "SHIFT_STARTED"
        s.claimedBy == w.id -> "SHIFT_SELF_CLAIMED"
        s.claimedBy != null -> "SHIFT_CLAIMED"
        s.json.str("restriction") != null -> s.json.str("restriction")
        !w.onboardingComplete -> "MUST_COMPLETE_ONBOARDING"
        conflicts(w, s, offset) -> "SCHEDULE_CONFLICT"
        else -> null
    }

    fun claim(w: Worker, s: Shift, offset: Int): Refusal? {
        if (restricted(w) || !visible(w, s)) return Refusal(403, "NOT_AUTHORIZED", "You can't claim this shift.")
        restriction(w, s, offset)?.let { return Refusal(412, it, "This shift can't be claimed: $it.") }
        if (offset != 0 && s.flexOptions.none { it.num("minuteOffset")?.toInt() == offset })
            return Refusal(412, null, "No flex start option of $offset minutes.")
        s.claimedBy = w.id
        s.flexOffset = offset
        s.waitlist.remove(w.id)
        return null
    }

    fun drop(w: Worker, s: Shift, reason: String): Refusal? {
        if (s.claimedBy != w.id) return Refusal(412, null, "You haven't claimed this shift.")
        if (!s.claimedStart.after(Date())) return Refusal(412, "SHIFT_STARTED", "This shift has started.")
        s.claimedBy = null
        s.flexOffset = 0
        w.drops += s.id to reason
        return null
    }

    fun joinWaitlist(w: Worker, s: Shift): Refusal? {
        if (restricted(w) || !visible(w, s)) return Refusal(403, "NOT_AUTHORIZED", "You can't join this waitlist.")
        when {
            w.id in s.waitlist -> return null
            s.claimedBy == w.id -> return Refusal(412, "SHIFT_SELF_CLAIMED", "You have claimed this shift.")
            !s.start.after(Date()) -> return Refusal(412, "SHIFT_STARTED", "This shift has started.")
            s.claimedBy == null -> return Refusal(412, null, "This shift is open: claim it instead.")
            s.waitlist.size >= s.waitlistLimit -> return Refusal(412, "WAITLIST_FULL", "The waitlist is full.")
        }
        s.waitlist += w.id
        return null
    }

    fun pendingDocuments(w: Worker) = w.requiredDocuments.filter { it.str("documentVersionId") !in w.acceptedDocuments }
    fun openStrikes(w: Worker) = w.strikes.filter { !it.acknowledged }
    fun paidPayments(w: Worker) = w.payments.filter { it.status == "COMPLETE" && !it.pending }
    fun earnings(w: Worker, since: Date?) = paidPayments(w).filter { since == null || !it.date.before(since) }.sumOf { it.total }
    fun pendingPayroll(w: Worker) = w.payments.filter { it.status == "COMPLETE" && it.pending }.sumOf { it.total }
    fun completedShifts(w: Worker) = w.payments.count { it.status == "COMPLETE" && it.shiftId != null }
    fun startOfYear(): Date = Calendar.getInstance().run {
        set(get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0); time
    }
    /** Hours of the worker's shifts that have ended (minutesWorked from the result when given). */
    fun hoursWorked(w: Worker) = claimedShifts(w).filter { it.claimedEnd.before(Date()) }.sumOf {
        (it.json.obj("result")?.num("minutesWorked") ?: ((it.end.time - it.claimedStart.time) / 60_000.0)) / 60.0
    }

    /** Miles from the worker's home to the shift's location, to 0.1; null without coordinates. */
    fun distance(w: Worker, s: Shift): Double? {
        val loc = location(s) ?: return null
        val lat1 = w.json.num("latitude") ?: return null
        val lon1 = w.json.num("longitude") ?: return null
        val lat2 = loc.num("latitude") ?: return null
        val lon2 = loc.num("longitude") ?: return null
        val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
        return (2 * 3958.8 * asin(sqrt(a)) * 10).roundToLong() / 10.0
    }
}
