/*
 * Sets up process-wide state when the application starts. It enables framework logging, applies
 * remote-config defaults and creates the shared services. It then attaches an observer for process
 * lifecycle events. Finally it registers a default-network callback that forwards availability
 * changes to ConnectivityCoordinator.
 */
package co.sytario.work.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication

import co.sytario.work.app.services.Services
import co.sytario.work.app.services.announcements.AppLifecycleObserver
import co.sytario.work.app.services.coordinators.ConnectivityCoordinator
import co.sytario.work.app.services.startup.RemoteConfig

import com.coreyhorn.mvpiframework.MVPISettings

class SnagWorkApplication : MultiDexApplication() {

    private val appObserver = AppLifecycleObserver()

    override fun onCreate() {
        super.onCreate()
        MVPISettings.loggingEnabled = true
        RemoteConfig.setDefaults(this)
        Services.instantiateContextDependentServices(this)
        Services.instantiateNotificationHelper(this)

        // ProcessLifecycleOwner reports foreground and background changes for the whole app, not
        // for each activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appObserver)
        updateNetworkState()
    }

    private fun updateNetworkState() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the system default network is tracked: onAvailable reports true and onLost reports
        // false to the coordinator.
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = ConnectivityCoordinator.updateConnectivity(true)

            override fun onLost(network: Network) = ConnectivityCoordinator.updateConnectivity(false)
        })
    }
}
