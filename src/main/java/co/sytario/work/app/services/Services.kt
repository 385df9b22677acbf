/*
 * Holds the app's service instances as process-wide singletons in one object. Services that need
 * only the network client are built lazily from Network.retrofit on first read. Services that need
 * an Android Context are created together by instantiateContextDependentServices, and the
 * notification helper by its own call. Callers must run the context call before reading the
 * lateinit or nullable fields it assigns.
 */
package co.sytario.work.app.services

import android.content.Context

import co.sytario.work.app.services.account.IAccountService
import co.sytario.work.app.services.account.PeoService
import co.sytario.work.app.services.announcements.api.ApiAnnouncementService
import co.sytario.work.app.services.announcements.api.IAnnouncementService
import co.sytario.work.app.services.announcements.aws.AwsAnnouncementService
import co.sytario.work.app.services.announcements.aws.IAwsAnnouncementService
import co.sytario.work.app.services.authentication.IAuthenticationService
import co.sytario.work.app.services.coordinators.AuthenticationCoordinator
import co.sytario.work.app.services.coordinators.IAuthenticationCoordinator
import co.sytario.work.app.services.coordinators.global.GlobalCoordinator
import co.sytario.work.app.services.coordinators.global.IGlobalCoordinator
import co.sytario.work.app.services.devicereg.IDeviceRegService
import co.sytario.work.app.services.events.EventHandler
import co.sytario.work.app.services.events.IEventHandler
import co.sytario.work.app.services.notifications.NotificationHelper
import co.sytario.work.app.services.pactsafe.PactSafeService
import co.sytario.work.app.services.startup.GooglePlayService
import co.sytario.work.app.services.startup.RemoteConfigService

import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

import co.sytario.work.app.services.account.AccountService
import co.sytario.work.app.services.authentication.AuthenticationService
import co.sytario.work.app.services.devicereg.DeviceRegService

object Services {

    var notificationHelper: NotificationHelper? = null
    /**
     * Reading this or googlePlayService before instantiateContextDependentServices throws
     * UninitializedPropertyAccessException.
     */
    lateinit var remoteConfigService: RemoteConfigService
    lateinit var googlePlayService: GooglePlayService

    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still construct a single
     * DeviceRegService.
     */
    val deviceRegService: IDeviceRegService by lazy {
        DeviceRegService()
    }

    /**
     * Network.retrofit runs only on first access, not when Services is loaded.
     */
    val accountService: IAccountService by lazy {
        AccountService(Network.retrofit)
    }

    val authenticationService: IAuthenticationService by lazy {
        AuthenticationService(Network.retrofit)
    }

    /**
     * Stays null until instantiateContextDependentServices runs, as do eventHandler,
     * globalCoordinator and reviewManager, so callers need safe calls.
     */
    var authenticationCoordinator: IAuthenticationCoordinator? = null
    var eventHandler: IEventHandler? = null

    /**
     * Like the other lateinit fields, reading either of these before the context call throws.
     */
    lateinit var announcementService: IAwsAnnouncementService
    lateinit var apiAnnouncementService: IAnnouncementService

    var globalCoordinator: IGlobalCoordinator? = null

    /**
     * The type is inferred as PeoService, so callers get the concrete class rather than an
     * interface.
     */
    val peoService by lazy {
        PeoService(Network.retrofit)
    }

    val pactSafeService by lazy {
        PactSafeService(Network.retrofit)
    }

    var reviewManager: ReviewManager? = null

    /**
     * Each call replaces every context-dependent instance with a new one built from the given
     * context. It also reads Network.retrofit right away for AwsAnnouncementService, unlike the
     * lazy services, which wait for first access.
     */
    fun instantiateContextDependentServices(context: Context) {
        globalCoordinator = GlobalCoordinator(context)
        eventHandler = EventHandler(context)
        authenticationCoordinator = AuthenticationCoordinator(context)

        announcementService = AwsAnnouncementService(context, Network.retrofit)
        apiAnnouncementService = ApiAnnouncementService(context)

        remoteConfigService = RemoteConfigService(context)
        googlePlayService = GooglePlayService(context)

        reviewManager = ReviewManagerFactory.create(context)
    }

    /**
     * Kept apart from instantiateContextDependentServices, so notificationHelper stays null unless
     * this is called; a repeat call replaces it.
     */
    fun instantiateNotificationHelper(context: Context) {
        notificationHelper = NotificationHelper(context)
    }
}
