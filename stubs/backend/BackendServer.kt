/*
 * Stand-in for the app's backend: the work-user API under /api/, the web sign-in page (/signin,
 * /login-redirect), the AWS-style announcement list and pages (/aws/...) and plain pages for the
 * rest of the web site. It is NOT the real service: a small JDK HttpServer answering from the
 * data file and state in BackendData.kt, in the shapes the app's model classes parse.
 *
 * API (base http://localhost:PORT/api/; all but login need `Authorization: Bearer <token>`, else
 * 401; every 2xx body is a JSON object with the worker's `global` section):
 *   GET  v1/authentication/login?pushId=   Basic b64(email:password) | Sut <sign-in token>
 *   POST v1/authentication/logout           invalidates the token
 *   GET  v1/workusers/account, v1/workUsers/peoLink (412 {message} without peoUrl),
 *        v1/WorkUsers/Dashboard, v1/WorkUsers/Announcements, v1/workusers/earnings
 *   GET  v1/workusers/pactsafe/documents?group=2, POST v1/workusers/pactsafe/documents
 *   POST v1/deviceregistration
 *   GET  v2/shifts?ExcludeShiftIds=&FilterByMatched=&IncludeFilled=&LocationId=  (pageSize per page)
 *   GET  v1/shifts?StartDate=&EndDate=&FilterByMatched=        (daily available, no `content`)
 *   GET  v1/shifts/claimed[?StartDate=&EndDate=], v1/shifts/history?StartIndex=&Count=
 *   GET  v1/shifts/{id}?InvalidateCachedWorker=  (404 unknown)
 *   PUT  v1/shifts/{id}/claim {flexMinutesOffset}, /drop {reason}, /waitlist
 *        refusals: 403 (locked/restricted/other network), 412 {messages:[{text,name}]}
 *   PUT  v1/workusers/strikes/{id}/acknowledge {accepted}
 * Web: GET/POST /signin (form; success: 302 /login-redirect?sut=...), GET /aws/announcements,
 * GET /aws/<page>, any other GET: a plain page.
 */
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.internal.bind.util.ISO8601Utils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.concurrent.Executors

class BackendServer(data: JsonObject, port: Int = 0) {
    constructor(file: File, port: Int = 0) : this(JsonParser.parseString(file.readText()).asJsonObject, port)

    /** The in-memory state; tests may read or change it (under `synchronized(state)`). */
    val state = BackendState(data)
    var verbose = false
    /** Every request answered, as "METHOD /path?query", in order (tests count them). */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { handle(it) }
        setExecutor(this@BackendServer.executor)
    }
    /** The bound port (the one asked for, or the one picked for port 0). */
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://localhost:$port"

    fun start() = server.start()

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod.uppercase()
        val path: String = ex.requestURI.rawPath
        val query = form(ex.requestURI.rawQuery)
        val body: String by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }
        val json: JsonObject by lazy { runCatching { JsonParser.parseString(body).asJsonObject }.getOrDefault(JsonObject()) }
        val host: String get() = ex.requestHeaders.getFirst("Host") ?: "localhost:${ex.localAddress.port}"
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)
        fun q(name: String): String? = query[name]?.firstOrNull()
        fun qDate(name: String): Date? = q(name)?.let { parseQueryDate(it) ?: throw BadRequest("Bad date $name=$it") }
    }

    private class BadRequest(message: String) : Exception(message)

    private fun handle(ex: HttpExchange) {
        val c = Call(ex)
        requests += "${c.method} ${ex.requestURI}"
        try {
            synchronized(state) {
                when {
                    c.path.startsWith("/api/") -> api(c)
                    c.path == "/signin" -> signIn(c)
                    c.path.startsWith("/aws/") && c.method == "GET" -> aws(c)
                    c.method == "GET" -> html(c, 200, page(c.path, "<p>Stand-in page for ${esc(c.path)}.</p>" +
                        "<button onclick=\"window.Android &amp;&amp; Android.finishWebView()\">Done</button>"))
                    else -> html(c, 405, page("Not allowed", "<p>${c.method} ${esc(c.path)}</p>"))
                }
            }
        } catch (e: BadRequest) {
            json(c, 400, error(e.message ?: "Bad request"))
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { json(c, 500, error(e.toString())) }
        } finally {
            if (verbose) println("${c.method} ${ex.requestURI} -> ${ex.responseCode}")
            ex.close()
        }
    }

    private fun api(c: Call) {
        val seg = c.path.removePrefix("/api/").trimEnd('/').split("/").map { decode(it) }
        val route = c.method + " " + seg.joinToString("/").lowercase()
        if (route == "GET v1/authentication/login") return login(c)
        val token = c.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        val w = token?.let { state.workerForToken(it) }
            ?: return json(c, 401, error("Missing or invalid token.", "NOT_AUTHORIZED"))
        val shiftAction = Regex("PUT v1/shifts/[^/]+/(claim|drop|waitlist)").matchEntire(route)
        when {
            route == "POST v1/authentication/logout" -> { state.revokeToken(token); json(c, 200, JsonObject()) }
            route == "GET v1/workusers/account" -> ok(c, w, account(w))
            route == "GET v1/workusers/peolink" -> w.peoUrl?.let { ok(c, w, j("peoUrl" to it)) }
                ?: json(c, 412, j("message" to (w.json.str("peoMessage") ?: "Your payroll account isn't set up yet.")))
            route == "GET v1/workusers/dashboard" -> ok(c, w, dashboard(w))
            route == "GET v1/workusers/announcements" -> ok(c, w, j("announcements" to w.announcements.map {
                j("id" to it.str("id"), "url" to it.str("page"), "interval" to it.num("interval")?.toLong())
            }))
            route == "GET v1/workusers/earnings" -> ok(c, w, j("last30Days" to state.earnings(w, daysFrom(Date(), -30)),
                "yearToDate" to state.earnings(w, state.startOfYear()), "allTime" to state.earnings(w, null)))
            route == "GET v1/workusers/pactsafe/documents" -> ok(c, w, j("requiredDocuments" to state.pendingDocuments(w)))
            route == "POST v1/workusers/pactsafe/documents" -> {
                if (c.json.str("status") == "Agreed") w.acceptedDocuments += c.json.strs("documentVersionIds")
                json(c, 200, j("global" to global(w)))
            }
            route == "POST v1/deviceregistration" -> { w.pushId = c.json.str("pushId"); json(c, 200, JsonObject()) }
            route == "GET v2/shifts" -> availableShifts(c, w)
            route == "GET v1/shifts" -> dailyShifts(c, w)
            route == "GET v1/shifts/claimed" -> claimedShifts(c, w)
            route == "GET v1/shifts/history" -> {
                val from = c.q("StartIndex")?.toIntOrNull() ?: 0
                val count = c.q("Count")?.toIntOrNull() ?: 50
                ok(c, w, w.payments.sortedByDescending { it.date }.drop(from).take(count).map {
                    j("id" to it.shiftId, "name" to it.name, "description" to it.description, "date" to it.date,
                        "total" to it.total, "status" to it.status, "pending" to it.pending)
                })
            }
            seg.size == 3 && route.startsWith("GET v1/shifts/") -> {
                val s = state.shifts[seg[2]] ?: return json(c, 404, error("Shift not found.", "SHIFT_NOT_FOUND"))
                ok(c, w, shiftDetail(w, s))
            }
            shiftAction != null -> {
                val s = state.shifts[seg[2]] ?: return json(c, 404, error("Shift not found.", "SHIFT_NOT_FOUND"))
                val refusal = when (shiftAction.groupValues[1]) {
                    "claim" -> state.claim(w, s, c.json.num("flexMinutesOffset")?.toInt() ?: 0)
                    "drop" -> state.drop(w, s, c.json.str("reason") ?: "")
                    else -> state.joinWaitlist(w, s)
                }
                when {
                    refusal != null -> json(c, refusal.status, error(refusal.text, refusal.name))
                    shiftAction.groupValues[1] == "claim" -> ok(c, w, shiftDetail(w, s))
                    else -> json(c, 200, j("global" to global(w)))
                }
            }
            seg.size == 5 && Regex("PUT v1/workusers/strikes/[^/]+/acknowledge").matches(route) -> {
                val strike = w.strikes.firstOrNull { it.id == seg[3] } ?: return json(c, 404, error("Strike not found."))
                strike.acknowledged = true
                strike.accepted = c.json.bool("accepted") ?: true
                json(c, 200, j("global" to global(w)))
            }
            else -> json(c, 404, error("No such endpoint: ${c.method} ${c.path}"))
        }
    }

    private fun login(c: Call) {
        val auth = c.header("Authorization") ?: ""
        val w = when {
            auth.startsWith("Basic ") -> runCatching { String(Base64.getDecoder().decode(auth.substring(6).trim())) }.getOrNull()
                ?.takeIf { ':' in it }?.let { state.checkPassword(it.substringBefore(':'), it.substringAfter(':')) }
            auth.startsWith("Sut ") -> state.redeemSignInToken(auth.substring(4).trim())
            else -> null
        } ?: return json(c, 401, error("Wrong email or password."))
        c.q("pushId")?.takeIf { it.isNotEmpty() }?.let { w.pushId = it }
        ok(c, w, j("token" to state.issueToken(w),
            "profile" to j("id" to w.id, "workUserId" to w.id, "firstName" to w.firstName, "lastName" to w.lastName,
                "emailAddress" to w.email, "avatarUrl" to w.json.str("avatarUrl")),
            "requiredDocuments" to state.pendingDocuments(w)))
    }

    private fun account(w: Worker) = j(
        "activity" to j(
            "shiftsWorked" to state.completedShifts(w),
            "rating" to w.json.num("rating")?.let { Math.round(it * 100).toDouble() },
            "hiredRate" to w.json.num("hiredRate"),
            "earningsYTD" to state.earnings(w, state.startOfYear()),
            "earningsPendingApproval" to (w.json.num("earningsPendingApproval") ?: 0.0),
            "earningsPendingPayroll" to state.pendingPayroll(w),
            "bonusInfo" to j("hoursWorked" to state.hoursWorked(w), "hoursTotal" to (w.json.num("bonusHoursTotal") ?: 0.0)),
            "strikeInfo" to j("activeCount" to w.strikes.size)),
        "profile" to j("avatarUrl" to w.json.str("avatarUrl"), "fullName" to "${w.firstName} ${w.lastName}",
            "address" to w.json.str("address"), "bio" to w.json.str("bio"), "email" to w.email,
            "phone" to w.json.str("phone"), "onboardingComplete" to w.onboardingComplete),
        "paymentSettings" to w.json.obj("paymentSettings"),
        "networks" to w.networks.map { j("networkType" to it) },
        "referAFriend" to (w.json.obj("referAFriend") ?: j("showFeature" to false)))

    private fun dashboard(w: Worker): JsonObject {
        val open = state.shifts.values.filter { state.available(w, it, false) }
        val minutes = Math.round(state.hoursWorked(w) * 60)
        return j("firstName" to w.firstName, "lastName" to w.lastName, "avatarUrl" to w.json.str("avatarUrl"),
            "completedShifts" to state.completedShifts(w), "strikes" to w.strikes.size,
            "recommendedPercentage" to w.json.num("rating"), "payrollHoursClaimed" to "${minutes / 60}h ${minutes % 60}m",
            "availableShifts" to j("total" to open.size, "logoUrls" to open.mapNotNull { state.brand(it)?.str("logoUrl") }.distinct()))
    }

    private fun availableShifts(c: Call, w: Worker) {
        val includeFilled = c.q("IncludeFilled") == "true"
        val matchedOnly = c.q("FilterByMatched") == "true"
        val exclude = c.query["ExcludeShiftIds"].orEmpty().flatMap { it.split(",") }.toSet()
        val locationId = c.q("LocationId")
        val candidates = state.shifts.values
            .filter { state.available(w, it, includeFilled) && (!matchedOnly || state.matched(w, it)) }
            .sortedBy { it.start }
        val page = candidates.filter { (locationId == null || it.locationId == locationId) && it.id !in exclude }.take(state.pageSize)
        ok(c, w, j("filterLocations" to filterLocations(candidates), "shifts" to page.map { availableShift(w, it) },
            "networks" to w.networks.map { j("networkType" to it) }))
    }

    private fun dailyShifts(c: Call, w: Worker) {
        val from = c.qDate("StartDate")
        val to = c.qDate("EndDate")
        val matchedOnly = c.q("FilterByMatched") == "true"
        val shifts = state.shifts.values.filter {
            state.available(w, it, false) && (!matchedOnly || state.matched(w, it)) && within(it.start, from, to)
        }.sortedBy { it.start }
        json(c, 200, j("filterLocations" to filterLocations(shifts), "shifts" to shifts.map { availableShift(w, it) }, "global" to global(w)))
    }

    private fun claimedShifts(c: Call, w: Worker) {
        val from = c.qDate("StartDate")
        val to = c.qDate("EndDate")
        val shifts = state.claimedShifts(w).filter {
            if (from == null && to == null) it.claimedEnd.after(Date()) else within(it.claimedStart, from, to)
        }
        ok(c, w, j("total" to shifts.size, "shifts" to shifts.map {
            j("id" to it.id, "name" to it.name, "brandName" to (state.brand(it)?.str("name") ?: ""),
                "locationName" to (state.location(it)?.str("name") ?: ""), "distanceInMiles" to state.distance(w, it),
                "startDate" to it.claimedStart, "endDate" to it.claimedEnd)
        }))
    }

    private fun within(d: Date, from: Date?, to: Date?) = (from == null || !d.before(from)) && (to == null || !d.after(to))

    private fun filterLocations(shifts: List<Shift>) =
        shifts.mapNotNull { state.location(it) }.distinct().map { j("id" to it.str("id"), "name" to it.str("name")) }

    private fun tags(w: Worker, s: Shift): List<JsonObject> {
        val tags = s.json.objs("tags").toMutableList()
        fun add(type: String, value: String) { if (tags.none { it.str("type") == type }) tags += j("type" to type, "value" to value) }
        if (s.flexOptions.isNotEmpty()) add("FLEX_SHIFT", "FLEX START")
        if (state.matched(w, s)) add("MATCH", "MATCH")
        if (s.claimedBy != null && s.claimedBy != w.id) add("FILLED", "FILLED")
        return tags
    }

    private fun availableShift(w: Worker, s: Shift) = j("id" to s.id, "name" to s.name,
        "brandName" to (state.brand(s)?.str("name") ?: ""), "logoUrl" to state.brand(s)?.str("logoUrl"),
        "locationName" to (state.location(s)?.str("name") ?: ""), "distanceInMiles" to state.distance(w, s),
        "hourlyWage" to s.hourlyWage + (s.bonusWage ?: 0.0), "totalWage" to s.totalWage,
        "startDate" to s.start, "endDate" to s.end, "isMatched" to state.matched(w, s), "tags" to tags(w, s),
        "otherWorkerClaimedName" to s.claimedBy?.takeIf { it != w.id }?.let { state.worker(it)?.displayName })

    private fun shiftDetail(w: Worker, s: Shift): JsonObject {
        val own = s.claimedBy == w.id
        val offset = if (own) s.flexOffset else 0
        return j("id" to s.id, "active" to s.end.after(Date()), "startDate" to s.startAt(offset), "endDate" to s.end,
            "flexStart" to s.flexOptions.isNotEmpty(),
            "flexStartOptions" to s.flexOptions.map {
                val minutes = it.num("minuteOffset")?.toInt() ?: 0
                j("date" to s.startAt(minutes), "estimatedPay" to (it.num("estimatedPay") ?: s.payFrom(minutes)), "minuteOffset" to minutes)
            },
            "description" to s.json.str("description"), "hourlyWage" to s.hourlyWage, "bonusWage" to s.bonusWage,
            "totalWage" to s.payFrom(offset), "name" to s.name, "shiftRestrictions" to state.restriction(w, s)?.let { listOf(it) },
            "uniform" to s.json.obj("uniform"),
            "location" to state.location(s)?.let {
                pick(it, "name", "address1", "address2", "city", "state", "phone", "notes", "url").apply {
                    it.num("zip")?.let { zip -> addProperty("zip", zip.toInt()) }
                    state.distance(w, s)?.let { d -> addProperty("distanceInMiles", d) }
                }
            },
            "managerProfile" to s.json.obj("managerProfile"), "managerOnDuty" to s.json.str("managerOnDuty"),
            "networkType" to if (s.privateNetwork) "PRIVATE" else "PUBLIC", "businessRating" to s.json.num("businessRating"),
            "brand" to state.brand(s)?.let { pick(it, "name", "logoUrl", "trainingUrl") }, "notes" to s.json.str("notes"),
            "allTestsPassed" to s.json.bool("allTestsPassed"), "paidBreak" to s.json.str("paidBreak"),
            "group" to s.json.obj("group"), "tags" to tags(w, s),
            "shiftResult" to s.json.obj("result")?.takeIf { own }?.let { r ->
                r.deepCopy().apply {
                    if (!has("minutesRequested")) addProperty("minutesRequested", (s.end.time - s.claimedStart.time) / 60_000)
                    if (!has("workerPaymentStatus")) addProperty("workerPaymentStatus", "UNKNOWN")
                }
            },
            "userIsOnWaitlist" to (w.id in s.waitlist))
    }

    /** The `global` section: what the app must act on (lock, restriction, update, clock-out, no-show, strikes). */
    private fun global(w: Worker) = j(
        "accountLock" to w.accountLock,
        "accountRestriction" to w.restrictionEnd?.takeIf { it.after(Date()) }?.let {
            j("endDate" to it, "reason" to w.json.obj("accountRestriction")?.str("reason"))
        },
        "applicationUpdate" to w.json.obj("applicationUpdate"),
        "clockOut" to w.json.strs("clockOut").takeIf { it.isNotEmpty() }?.map { j("id" to it) },
        "noShow" to w.json.strs("noShow").takeIf { it.isNotEmpty() }?.map { j("id" to it) },
        "strikes" to state.openStrikes(w).takeIf { it.isNotEmpty() }?.map {
            j("id" to it.id, "date" to it.date, "strikeCount" to w.strikes.indexOf(it) + 1, "brandName" to it.brandName, "reason" to it.reason)
        })

    private fun ok(c: Call, w: Worker, content: Any) = json(c, 200, j("content" to content, "global" to global(w)))

    private fun error(text: String, name: String? = null) = j("messages" to listOf(j("text" to text, "name" to name)))

    private fun signIn(c: Call) {
        if (c.method != "POST") return html(c, 200, signInPage(null, ""))
        val fields = form(c.body)
        val email = fields["email"]?.firstOrNull() ?: ""
        val w = state.checkPassword(email, fields["password"]?.firstOrNull() ?: "")
            ?: return html(c, 401, signInPage("Wrong email or password.", email))
        c.ex.responseHeaders.add("Location", "http://${c.host}/login-redirect?sut=${state.issueSignInToken(w)}")
        html(c, 302, page("Signed in", "<p>Continuing…</p>"))
    }

    private fun signInPage(error: String?, email: String) = page("Sign in",
        (error?.let { "<p style=\"color:#b00020\">${esc(it)}</p>" } ?: "") +
            "<form method=\"post\" action=\"/signin\">" +
            "<p><label>Email <input type=\"email\" name=\"email\" id=\"email\" value=\"${esc(email)}\"></label></p>" +
            "<p><label>Password <input type=\"password\" name=\"password\" id=\"password\"></label></p>" +
            "<p><button type=\"submit\" id=\"signIn\">Sign in</button></p></form>")

    private fun aws(c: Call) {
        val rest = c.path.removePrefix("/aws/")
        if (rest == "announcements") return json(c, 200, j("announcements" to state.announcements.map {
            j("id" to it.str("id"), "url" to "http://${c.host}/aws/${it.str("page")}",
                "androidVersion" to it.str("androidVersion"), "validUntil" to it.str("validUntil"))
        }))
        val a = (state.announcements + state.workers.values.flatMap { it.announcements }).firstOrNull { it.str("page") == rest }
            ?: return html(c, 404, page("Not found", "<p>No announcement page ${esc(rest)}.</p>"))
        html(c, 200, page(a.str("title") ?: "", "<p>${esc(a.str("body") ?: "")}</p>" +
            "<button onclick=\"window.Android &amp;&amp; Android.dismiss('${esc(a.str("id") ?: "")}')\">Dismiss</button>"))
    }

    private fun page(title: String, body: String) = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
        "<meta name=\"viewport\" content=\"width=device-width\"><title>${esc(title)}</title></head>" +
        "<body><h1>${esc(title)}</h1>$body</body></html>"

    private fun json(c: Call, status: Int, body: JsonElement) = send(c, status, "application/json; charset=utf-8", gson.toJson(body))

    private fun html(c: Call, status: Int, body: String) = send(c, status, "text/html; charset=utf-8", body)

    private fun send(c: Call, status: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        c.ex.responseHeaders.set("Content-Type", type)
        c.ex.sendResponseHeaders(status, bytes.size.toLong())
        c.ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        fun form(raw: String?): Map<String, List<String>> = (raw ?: "").split("&").filter { it.isNotEmpty() }
            .map { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
            .groupBy({ it.first }, { it.second })

        fun decode(s: String): String = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

        /** A JSON object of the non-null values (null values are left out, as the app reads them as null). */
        fun j(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> if (v != null) add(k, toJson(v)) } }

        fun toJson(v: Any?): JsonElement = when (v) {
            null -> JsonNull.INSTANCE
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Date -> JsonPrimitive(ISO8601Utils.format(v))
            is Iterable<*> -> JsonArray().apply { v.forEach { add(toJson(it)) } }
            else -> JsonPrimitive(v.toString())
        }

        fun pick(o: JsonObject, vararg keys: String) = JsonObject().apply { keys.forEach { k -> o.get(k)?.let { add(k, it) } } }
    }
}

/** Runs the stand-in: `BackendServerKt <data.json> [port (8089)]`; stops on Ctrl-C. */
fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: BackendServerKt <data.json> [port]" }
    val server = BackendServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8089)
    server.verbose = true
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    server.start()
    println("Backend stand-in (not the real service) on ${server.baseUrl}, API ${server.baseUrl}/api/")
}
