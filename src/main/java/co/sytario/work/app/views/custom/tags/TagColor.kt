/*
 * Three tag colors whose declaration order sets ordinals 0, 1 and 2.
 */
package co.sytario.work.app.views.custom.tags

enum class TagColor {
    BLURPLE,
    GRAY,
    PINK
}
