package co.sytario.work.app.services.startup

/**
 * Three-way comparison results, using the same signs as compareTo.
 */
val GREATER_THAN = 1
val EQUAL = 0
val LESS_THAN = -1

/**
 * A dotted version such as "1.4.3". A missing part counts as 0, so "1.4" equals "1.4.0". An empty
 * or non-numeric part throws NumberFormatException.
 */
class Version(version: String) : Comparable<Version> {
    private val parts = version.split(".").map { it.toInt() }

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val comparison = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
            if (comparison != 0) return if (comparison < 0) LESS_THAN else GREATER_THAN
        }
        return EQUAL
    }
}
