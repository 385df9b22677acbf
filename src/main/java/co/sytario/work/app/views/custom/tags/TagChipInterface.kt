/*
 * Lets callers set any chip variant's label through one nullable property.
 */
package co.sytario.work.app.views.custom.tags

interface TagChipInterface {
    var text: String?
}
