/*
 * Immutable value pairing nullable lists of clothing types and colors, so either list may be
 * absent.
 */
package co.sytario.work.app.views.detail.shiftdetail

data class ClothingArticle(val types: List<String>?, val colors: List<String>?)
