package co.sytario.work.app.services.startup

/**
 * Three-way comparison results, using the same signs as compareTo.
 */
val GREATER_THAN = 1
val EQUAL = 0
val LESS_THAN = -1
