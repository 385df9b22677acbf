/*
 * Enumerates three status values; as enum constants each is a singleton compared by identity.
 */
package co.sytario.work.app.services.account

enum class Status {
    COMPLETE,
    NOSHOW,
    CANCELLED
}
