/*
 * Shows the configuration entries in a RecyclerView, turns taps on the save button into a
 * SaveConfigTap event carrying the current adapter's items, and reacts to states delivered to
 * renderState. onViewCreated first installs an empty ConfigAdapter; a FetchComplete state later
 * replaces it with one built from the fetched list. The save handler looks the adapter up at click
 * time, so it reads whichever adapter is installed then. A Success state hands control to
 * StartupActivity for navigation.
 */
package co.sytario.work.app.views.startup.config

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.sytario.work.app.R
import co.sytario.work.app.views.startup.StartupActivity
import co.sytario.work.app.views.startup.models.ConfigOverrideEvent
import co.sytario.work.app.views.startup.models.ConfigOverrideResult
import co.sytario.work.app.views.startup.models.ConfigOverrideState
import co.sytario.work.app.views.startup.models.UpdateConfigState

import com.coreyhorn.mvpiframework.disposeWith
import com.coreyhorn.mvpiframework.views.MVIFragment
import com.jakewharton.rxbinding2.view.clicks

class ConfigOverrideFragment(): MVIFragment<ConfigOverrideEvent, ConfigOverrideResult, ConfigOverrideState>() {

    override var lifecycleOwner: LifecycleOwner = this

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_config_override, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linearLayoutManager = LinearLayoutManager(activity)
        val configList = requireView().findViewById<RecyclerView>(R.id.configList)
        // An adapter is set here before any fetch completes; the save mapping casts the list's
        // adapter to ConfigAdapter, so any adapter placed on this list must be one.
        configList.adapter = ConfigAdapter(activity)
        configList.layoutManager = linearLayoutManager
        configList.setHasFixedSize(true)
    }


    override fun initialState(): ConfigOverrideState {
        // The screen starts in the loading state until the presenter emits something else.
        return ConfigOverrideState.loading()
    }

    override fun presenterProvider(): ConfigOverridePresenter {
        // ViewModelProviders.of(this) scopes the presenter to this fragment, so a recreated
        // fragment gets the same presenter instance back.
        return ViewModelProviders.of(this).get(ConfigOverridePresenter::class.java)
    }

    override fun setupViewBindings(view: View) {
        view.findViewById<Button>(R.id.saveConfigButton)
            .clicks()
            .map {
                // Looked up on every click rather than captured once, because renderState swaps in
                // a new adapter after each fetch.
                val itemList = requireView().findViewById<RecyclerView>(R.id.configList)
                val itemListAdapter = itemList.adapter as ConfigAdapter
                val items = itemListAdapter.items
                ConfigOverrideEvent.SaveConfigTap(items)

            }
            .subscribe {
                // Each tap's event goes into the inherited events stream; the subscription is tied
                // to disposables so it ends with them.
                this.events.onNext(it)
            }
            .disposeWith(disposables)

    }

    override fun renderState(view: View, state: ConfigOverrideState) {
        // The when has no else branch, so Failure and any other update state render nothing.
        when(state.updateConfigState) {
            is UpdateConfigState.Success -> {
                (activity as StartupActivity).evaluatePreexistingAuthenticationAndNavigate()
            }
            is UpdateConfigState.FetchComplete -> {
                view.findViewById<RecyclerView>(R.id.configList).apply {
                    // ArrayList copies the state's list, so the adapter never holds the same list
                    // instance as the state.
                    adapter = ConfigAdapter(activity, ArrayList(state.configurationList))
                }
            }
        }
    }
}
