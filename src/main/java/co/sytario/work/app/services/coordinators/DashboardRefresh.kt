/*
 * Tells a dashboard subscriber whether to reload and, when it should, for which date.
 */
package co.sytario.work.app.services.coordinators

import java.util.Date

sealed class DashboardRefresh
{
    data class Refresh(val refresh: Boolean, val date: Date) : DashboardRefresh()

    class DoNotRefresh : DashboardRefresh()
}
