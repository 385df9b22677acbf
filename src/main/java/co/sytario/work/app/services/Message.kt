/*
 * Holds optional text and a name that getErrorTypes maps to ErrorType.
 */
package co.sytario.work.app.services

data class Message(
    val text: String?,
    val name: String?
)
