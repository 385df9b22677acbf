package co.sytario.work.app.utilities

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore when the last visible row comes within visibleThreshold rows of the end, once
 * per load.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    private var visibleThreshold = 5
    var currentPage = 1
        private set
    private var previousTotalItemCount = 0
    private var loading = true
    private val startingPageIndex = 1
    private var itemIds: List<String> = listOf()
    private var shouldPage: Boolean = true

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

        // Check if removing / clearing has happened
        if (totalItemCount < previousTotalItemCount) {
            // A shrinking list restarts paging from the first page. An empty list stays loading
            // until items arrive or state is reset.
            currentPage = this.startingPageIndex
            previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                loading = true
            }
        }


        // If it’s still loading, we want to check if the dataset count has
        // changed, if so we conclude it has finished loading and update the total item count.
        if (loading && totalItemCount > previousTotalItemCount) {
            // Growth in item count is taken as the end of the pending load.
            loading = false
            previousTotalItemCount = totalItemCount
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading
                && lastVisibleItemPosition + visibleThreshold > totalItemCount
                && totalItemCount > 0 && shouldPage) {

            // With 20 items, the last visible position 15 gives 15 + 5 = 20, which does not
            // trigger. Position 16 gives 21 and triggers page 2. loading then blocks repeats until
            // the count grows past the rows counted here or finishLoading() is called.
            currentPage++
            loading = true
            previousTotalItemCount = totalItemCount
            onLoadMore(currentPage, totalItemCount, itemIds, view)
        }
    }

    // Returns paging to the starting page with the given item ids
    fun resetState(itemIds: List<String> = listOf()) {
        this.currentPage = this.startingPageIndex
        this.previousTotalItemCount = 0
        // Clears loading so the next scroll can page again, even with no items yet counted.
        this.loading = false
        this.itemIds = itemIds
    }

    /**
     * Restores a known paging position. The page and count must match the loaded list, or the next
     * growth check misfires.
     */
    fun setState(pageIndex: Int, totalItemCount: Int, itemIds: List<String>) {
        this.currentPage = pageIndex
        this.previousTotalItemCount = totalItemCount
        this.loading = false
        this.itemIds = itemIds
    }

    fun setItemIds(itemIds: List<String>) {
        this.itemIds = itemIds
    }

    /**
     * Unblocks paging when a load ends without adding items, for example on an error or an empty
     * page.
     */
    fun finishLoading() {
        loading = false
    }


    /**
     * While false, scrolling never calls onLoadMore. The other state keeps updating.
     */
    fun togglePaging(shouldPage: Boolean) {
        this.shouldPage = shouldPage
    }

    // Defines the process for actually loading more data based on page
    abstract fun onLoadMore(pageIndex: Int, totalItemsCount: Int, excludeShiftIds: List<String>, view: RecyclerView?)
}
