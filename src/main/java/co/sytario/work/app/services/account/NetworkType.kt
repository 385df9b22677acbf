package co.sytario.work.app.services.account

/**
 * The names are the values the server sends.
 */
enum class NetworkType {
    PRIVATE,
    PUBLIC
}
