/*
 * Shift tag kinds; toEnums maps unrecognised type names to UNKNOWN.
 */
package co.sytario.work.app.views.shared

enum class ShiftTagType {
    GREAT_FIRST_SHIFT,
    FILLED,
    MATCH,
    GROUP,
    FLEX_SHIFT,
    UNKNOWN
}
