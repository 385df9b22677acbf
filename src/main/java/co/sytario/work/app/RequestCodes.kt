/*
 * A single request-code constant for the contact-us flow.
 */
package co.sytario.work.app

const val CONTACT_US_REQUEST_CODE = 997
