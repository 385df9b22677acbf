/*
 * Shows the app-update prompt during startup and turns each rendered ForceUpdateState into a
 * dialog or a navigation step. The presenter from presenterProvider reduces results into state,
 * and renderState handles the navigation part first and then the dialog part. Dialog buttons and
 * store redirects push new events back through events, so the presenter and interactor decide what
 * happens next. Dialog text comes from the fragment arguments or RemoteConfig, and falls back to
 * string resources cached in Resources. That cache is filled in onViewCreated, so it has to exist
 * before any state is rendered.
 */
package co.sytario.work.app.views.startup.forceupdate

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import co.sytario.work.app.R
import co.sytario.work.app.services.startup.ForceUpdateService.ForceUpdateRequirement.HardForce
import co.sytario.work.app.services.startup.ForceUpdateService.ForceUpdateRequirement.SoftForce
import co.sytario.work.app.services.startup.RemoteConfig
import co.sytario.work.app.views.UPDATE_MESSAGE
import co.sytario.work.app.views.UPDATE_REQUIRED
import co.sytario.work.app.views.startup.StartupActivity
import co.sytario.work.app.views.startup.models.DialogState
import co.sytario.work.app.views.startup.models.ForceUpdateEvent
import co.sytario.work.app.views.startup.models.ForceUpdateResult
import co.sytario.work.app.views.startup.models.ForceUpdateState
import co.sytario.work.app.views.startup.models.NavigationState
import com.coreyhorn.mvpiframework.views.MVIFragment

class ForceUpdateFragment : MVIFragment<ForceUpdateEvent, ForceUpdateResult, ForceUpdateState>() {

    // region FRAGMENT LIFECYCLE

    private lateinit var res: Resources

    /**
     * Supplies the fragment itself as the lifecycle owner that the MVI base class asks for.
     */
    override var lifecycleOwner: LifecycleOwner = this

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The loading layout is only a backdrop, because all prompting happens in AlertDialogs
        // built by handleDialogState.
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // res is lateinit and handleDialogState reads it, so this has to run before any dialog
        // state is rendered. The strings are resolved once from the view's context.
        res = Resources(view.context)
    }

    // endregion

    // region CONFIGURATION

    override fun initialState() = ForceUpdateState.idle()

    override fun presenterProvider(): ForceUpdatePresenter =
        ViewModelProviders.of(this).get(ForceUpdatePresenter::class.java).also { presenter ->
            // Opened by ForceUpdateActivity for a server's update notice: its arguments, not the
            // config, say which prompt to show.
            arguments?.takeIf { it.containsKey(UPDATE_REQUIRED) }?.let {
                // A stored true becomes HardForce and false becomes SoftForce. Without the
                // UPDATE_REQUIRED key, requirement stays null.
                presenter.requirement = if (it.getBoolean(UPDATE_REQUIRED)) HardForce() else SoftForce()
            }
        }

    // endregion

    // region STATE

    override fun renderState(view: View, state: ForceUpdateState) {
        // Navigation is handled before the dialog. Every navigating state that resultToState
        // builds pairs the navigation with DialogState.Hidden.
        handleNavigationState(state.navigationState)
        handleDialogState(state.dialogState)
    }

    fun handleNavigationState(navigationState: NavigationState) {
        // Each navigation state maps to one side effect. ReturningFromStore and NavigateToStore
        // both send ReevaluateConditionsMet, which resets the state to idle and lets the service
        // report a requirement again.
        when (navigationState) {
            is NavigationState.ReturningFromStore -> events
                .onNext(ForceUpdateEvent.ReevaluateConditionsMet())
            // Outside StartupActivity (ForceUpdateActivity) continuing means closing this screen.
            is NavigationState.ContinueInApp -> (activity as? StartupActivity)
                ?.evaluatePreexistingAuthenticationAndNavigate() ?: activity?.finish()
            is NavigationState.NavigateToStore -> {
                redirectToStore()
                // Re-checking right after leaving for the store means the prompt can return if the
                // service still reports a requirement.
                events.onNext(ForceUpdateEvent.ReevaluateConditionsMet())
            }
            is NavigationState.CloseApp -> activity?.finish()
        }
    }

    private fun handleDialogState(dialogState: DialogState) {
        // Remote values and localized fallbacks are kept apart so that the builder below can
        // choose one for each field.
        var title = ""
        var message = ""

        var localizedTitle = ""
        var localizedMessage = ""

        val updateButtonText = res.string.update
        var cancelButtonText = ""

        if (dialogState is DialogState.ShowHardForceUpdate) {
            title = RemoteConfig.getString("a_hardVersion_title")
            // A message passed in the fragment arguments wins over the remote config one. If the
            // argument is missing, RemoteConfig supplies the message.
            message = arguments?.getString(UPDATE_MESSAGE) ?: RemoteConfig.getString("a_hardVersion_message")

            localizedTitle = res.string.newVersionRequired
            localizedMessage = res.string.thisVersionIsNoLongerSupported
            cancelButtonText = res.string.closeApp
        } else if (dialogState is DialogState.ShowSoftForceUpdate) {
            title = RemoteConfig.getString("a_softVersion_title")
            message = arguments?.getString(UPDATE_MESSAGE) ?: RemoteConfig.getString("a_softVersion_message")

            localizedTitle = res.string.newVersionRecommended
            localizedMessage = res.string.weRecommendThatYouUpdate
            cancelButtonText = res.string.dontUpdate
        }

        // Hidden returns here without building a dialog, so rendering a navigating state shows no
        // prompt.
        if (dialogState is DialogState.Hidden) {
            return
        }

        // Each remote field is used unless isDefaultOrEmpty. For example, a hard-force title of
        // "default" shows res.string.newVersionRequired instead. Both buttons send events that
        // carry the dialogState the dialog was built for.
        val dialog = AlertDialog.Builder(context!!)
            .setTitle(if(!title.isDefaultOrEmpty()) title else localizedTitle)
            .setMessage(if(!message.isDefaultOrEmpty()) message else localizedMessage)
            .setPositiveButton(updateButtonText) { _, _ ->
                events.onNext(ForceUpdateEvent.AcceptUpgrade(dialogState))
            }
            .setNegativeButton(cancelButtonText) { _, _ ->
                when(dialogState) {
                    is DialogState.ShowHardForceUpdate -> events.onNext(ForceUpdateEvent.CloseApplication())
                    is DialogState.ShowSoftForceUpdate -> events.onNext(ForceUpdateEvent.DismissUpgrade(dialogState))
                }
            }
            .create()
        // Outside taps do not dismiss the dialog, so the user has to pick one of its buttons.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Treats the literal "default" and the empty string as remote values that are not set.
     */
    private fun String.isDefaultOrEmpty() = (this == "default" || this == "")

    // endregion

    // region NAVIGATION

    private fun redirectToStore() {
        val intent = Intent(Intent.ACTION_VIEW)
        // The store address comes from the RemoteConfig key a_upgrade_url and is opened by
        // whichever app handles ACTION_VIEW for it.
        intent.data = Uri.parse(RemoteConfig.getString("a_upgrade_url"))
        startActivity(intent)
    }

    // endregion

    override fun setupViewBindings(view: View) {
    }

    /**
     * Caches every dialog string when it is constructed, so building a dialog does no resource
     * lookups. It is bound to the context passed in onViewCreated.
     */
    class Resources(context: Context) {
        val string = Strings(context)

        class Strings(context: Context) {
            val newVersionRequired = context.getString(R.string.new_version_required)
            val thisVersionIsNoLongerSupported =
                context.getString(R.string.this_version_is_no_longer_supported)
            val closeApp = context.getString(R.string.close_app)

            val newVersionRecommended = context.getString(R.string.new_version_recommended)
            val weRecommendThatYouUpdate = context.getString(R.string.we_recommend_that_you_update)
            val dontUpdate = context.getString(R.string.dont_update)

            val update = context.getString(R.string.update)
        }
    }
}
