/*
 * Results of force-update checks and dialog actions: the required update level (hard, soft or
 * none), dismiss, accept, app close, or an evaluation still running.
 */
package co.sytario.work.app.views.startup.models

import com.coreyhorn.mvpiframework.MVIResult

sealed class ForceUpdateResult : MVIResult() {
    class HardForceRequired : ForceUpdateResult()
    class SoftForceRequired : ForceUpdateResult()
    class NoForceRequired : ForceUpdateResult()
    class DialogDismissed : ForceUpdateResult()
    class UpgradeAccepted : ForceUpdateResult()
    class ApplicationClosed : ForceUpdateResult()
    class EvaluationInProgress : ForceUpdateResult()
}
