package co.sytario.work.app.services

/**
 * messages may be null; getErrorTypes then returns null rather than an empty list.
 */
data class ErrorBody(
    val messages: List<Message>?
)
