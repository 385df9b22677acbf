/*
 * Results reduced by SettingsPresenter into state. Most mirror one SettingsEvent. LogoutSuccess
 * and LogoutError come only from the authentication service's logout results.
 */
package co.sytario.work.app.views.settings.models

import com.coreyhorn.mvpiframework.MVIResult

sealed class SettingsResult: MVIResult() {
    class ChangeAvailability: SettingsResult()
    class ChangeEmail: SettingsResult()
    class ChangePassword: SettingsResult()
    class ChangePhoneNumber: SettingsResult()
    class Logout: SettingsResult()
    class LogoutCancel: SettingsResult()
    class LogoutConfirm: SettingsResult()
    class LogoutError: SettingsResult()
    class LogoutSuccess: SettingsResult()
    class PaymentSettings: SettingsResult()
    class ProfileDetails: SettingsResult()
    class ReportAProblem: SettingsResult()
    class WorkerHelpCenter: SettingsResult()
    class Navigated: SettingsResult()
}
