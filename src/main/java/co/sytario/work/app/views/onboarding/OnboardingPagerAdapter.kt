/*
 * Supplies the five onboarding pager screens: an intro fragment, three image fragments built from
 * Page entries, and an outro fragment. Strings are read from the context once, when the adapter is
 * created, and stored in the Page list. getItem reads that list at position minus one.
 */
package co.sytario.work.app.views.onboarding

import android.content.Context

import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import co.sytario.work.app.R
import co.sytario.work.app.views.onboarding.fragments.OnboardingImageFragment
import co.sytario.work.app.views.onboarding.fragments.OnboardingIntroFragment
import co.sytario.work.app.views.onboarding.fragments.OnboardingOutroFragment

class OnboardingPagerAdapter(fm: FragmentManager, context: Context) : FragmentStatePagerAdapter(fm) {
    /**
     * Must stay above pages, because property initializers run top to bottom and pages reads res
     * while it is being built.
     */
    private val res: Resources = Resources(context)

    private val pages = listOf(
            Page(R.drawable.snag_shift_illustration,
                    res.snagShift, res.immediatelyAlerted, res.youChooseWhen),
            Page(R.drawable.do_work_illustration,
                    res.doWork, res.beforeAShift, res.ifYouDontLike),
            Page(R.drawable.get_paid_illustration,
                    res.getPaid, res.managerConfirms, res.makeMore))

    /**
     * Positions are hard-coded: 0 is the intro, 1 to 3 map to pages[0] to pages[2], 4 is the
     * outro, and any other position falls back to the intro. getCount grows with the list, so
     * adding a Page needs a new branch here as well as the list entry.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> OnboardingIntroFragment()
            1 -> {
                val page = pages[0]
                OnboardingImageFragment.newInstance(page.imageRes,
                        page.title, page.subTitle, page.bottomText)
            }
            2 -> {
                val page = pages[1]
                OnboardingImageFragment.newInstance(page.imageRes,
                        page.title, page.subTitle, page.bottomText)
            }
            3 -> {
                val page = pages[2]
                OnboardingImageFragment.newInstance(page.imageRes,
                        page.title, page.subTitle, page.bottomText)
            }
            4 -> OnboardingOutroFragment()
            else -> OnboardingIntroFragment()
        }
    }

    // Image pages plus the intro and outro pages
    override fun getCount(): Int {
        return pages.size + 2
    }

    /**
     * Resolves each onboarding string from the given context once, at construction.
     */
    class Resources(context: Context) {
        val snagShift = context.getString(R.string.snag_shift)
        val immediatelyAlerted = context.getString(R.string.immediately_alerted)
        val youChooseWhen = context.getString(R.string.you_choose_when)
        val doWork = context.getString(R.string.do_work)
        val beforeAShift = context.getString(R.string.before_a_shift)
        val ifYouDontLike = context.getString(R.string.if_you_dont_like_a_shift)
        val getPaid = context.getString(R.string.get_paid)
        val managerConfirms = context.getString(R.string.manager_confirms)
        val makeMore = context.getString(R.string.make_more)
    }

    /**
     * Text and illustration for one image page, passed unchanged to
     * OnboardingImageFragment.newInstance.
     */
    data class Page(
            @DrawableRes val imageRes: Int,
            val title: String,
            val subTitle: String,
            val bottomText: String
    )
}
