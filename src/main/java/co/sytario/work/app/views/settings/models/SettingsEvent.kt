/*
 * User actions on the settings screen, consumed by SettingsInteractor. Logout opens the
 * confirmation dialog, LogoutConfirm starts the logout, and Navigated resets navigation.
 */
package co.sytario.work.app.views.settings.models

import com.coreyhorn.mvpiframework.MVIEvent

sealed class SettingsEvent: MVIEvent() {
    class ChangeAvailability: SettingsEvent()
    class ChangeEmail: SettingsEvent()
    class ChangePassword: SettingsEvent()
    class ChangePhoneNumber: SettingsEvent()
    class Logout: SettingsEvent()
    class LogoutCancel: SettingsEvent()
    class LogoutConfirm: SettingsEvent()
    class PaymentSettings: SettingsEvent()
    class ProfileDetails: SettingsEvent()
    class ReportAProblem: SettingsEvent()
    class WorkerHelpCenter: SettingsEvent()
    class Navigated: SettingsEvent()
}
