package co.sytario.work.app.views.availableshiftlist

/**
 * Request code that identifies the location request's result.
 */
const val KEY_LOCATION_REQUEST = 999666
