/*
 * Says which force-update dialog is shown: none, the soft one or the hard one.
 */
package co.sytario.work.app.views.startup.models

sealed class DialogState {

    class Hidden : DialogState()

    class ShowSoftForceUpdate : DialogState()

    class ShowHardForceUpdate : DialogState()
}
