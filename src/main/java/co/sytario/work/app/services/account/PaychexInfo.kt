package co.sytario.work.app.services.account

/**
 * Sent by the server inside paymentSettings; no field of it is read.
 */
class PaychexInfo
