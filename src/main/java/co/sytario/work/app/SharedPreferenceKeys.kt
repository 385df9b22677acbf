/*
 * String constants: a preferences name, plus the token and user-id keys.
 */
package co.sytario.work.app

const val KEY_AUTHENTICATION_PREFERENCES = "key_authentication_preferences"

const val KEY_TOKEN = "key_token"
const val KEY_USER_ID = "key_user_id"
