/*
 * Header period choices; plain classes, so separate instances never compare equal; match with
 * is-checks.
 */
package co.sytario.work.app.views.shifthistory

sealed class HeaderState {
    class ThirtyDay : HeaderState()
    class Ytd : HeaderState()
    class AllTime : HeaderState()
}
