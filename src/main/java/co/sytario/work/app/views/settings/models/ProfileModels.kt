/*
 * Maps settings events to analytics names and sends them through Services.eventHandler. When the
 * handler is null, nothing is logged.
 */
package co.sytario.work.app.views.settings.models

import co.sytario.work.app.extensions.exhaustive
import co.sytario.work.app.services.Services

fun logEvent(event: SettingsEvent) {
    Services.eventHandler?.run {
        // Logout, LogoutCancel and Navigated log nothing. Of the logout flow, only LogoutConfirm
        // produces a log entry.
        when (event) {
            is SettingsEvent.ChangeAvailability -> {
                // This two-argument call is not a recursive call, because this function takes a
                // single argument. It is resolved with the handler as the run receiver in scope.
                logEvent(event, "Settings_Availability")
            }
            is SettingsEvent.ChangeEmail -> {
                logEvent(event, "Settings_Email")
            }
            is SettingsEvent.ChangePassword -> {
                logEvent(event, "Settings_Password")
            }
            is SettingsEvent.ChangePhoneNumber -> {
                logEvent(event, "Settings_Phone_Number")
            }
            is SettingsEvent.Logout -> {

            }
            is SettingsEvent.PaymentSettings -> {
                logEvent(event, "Settings_Payment_Settings")
            }
            is SettingsEvent.ProfileDetails -> {
                logEvent(event, "Settings_Details")
            }
            is SettingsEvent.WorkerHelpCenter -> {
                logEvent(event, "Settings_Help")
            }
            is SettingsEvent.ReportAProblem -> {
                logEvent(event, "Settings_Report_Problem")
            }
            is SettingsEvent.LogoutCancel -> {

            }
            is SettingsEvent.LogoutConfirm -> {
                logEvent(event, "Settings_Logout")
            }
            is SettingsEvent.Navigated -> {

            }
        }.exhaustive
    }
}
