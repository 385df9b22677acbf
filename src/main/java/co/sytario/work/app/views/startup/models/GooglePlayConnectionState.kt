/*
 * Google Play connection outcome; Failure keeps the integer connection code.
 */
package co.sytario.work.app.views.startup.models

sealed class GooglePlayConnectionState {
    class InProgress: GooglePlayConnectionState()
    class Success: GooglePlayConnectionState()
    data class Failure(val connectionState: Int): GooglePlayConnectionState()
}
