/*
 * Wraps DashboardData under a content field, matching the dashboard endpoint's reply.
 */
package co.sytario.work.app.services.dashboard

data class DashboardResponse(
        val content: DashboardData
)
