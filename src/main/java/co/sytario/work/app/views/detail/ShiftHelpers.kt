/*
 * Builds and fills the views of a shift's detail screen: an inflated card for a position's title
 * and HTML body, an inflated uniform requirements view whose sections are shown or hidden from a
 * UniformData, and the manager-on-duty area of a view the caller already owns. The object holds no
 * state, so each call works only on the view it inflates or is given. getUniformRequirementsView
 * fills its sections in a fixed order (shirt, pants, shoes, provided, then other), because the
 * label of the last section depends on hide flags set by the earlier ones. Lists of types and
 * colors are turned into one bulleted line by the private helper.
 */
package co.sytario.work.app.views.detail

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import co.sytario.work.app.R
import co.sytario.work.app.extensions.formatAsPhoneNumber
import co.sytario.work.app.views.detail.shiftdetail.Manager
import co.sytario.work.app.views.detail.shiftdetail.UniformData

import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

object ShiftHelpers {

    fun getPositionDetailsView(context: Context, title: String, details: String): View {
        // The inflate call has no parent and no attach, so the caller must add the returned view
        // to a container itself, and any layout params on the layout's root are not applied.
        val positionDetailsView = LayoutInflater
                .from(context)
                .inflate(R.layout.card_position_details, null, false)
        positionDetailsView.findViewById<TextView>(R.id.positionTitle).text = title
        // Html.fromHtml turns markup in details into styled text, so tags in the string are
        // rendered rather than shown literally.
        positionDetailsView.findViewById<TextView>(R.id.positionDetails).text =
                Html.fromHtml(details)

        return positionDetailsView
    }

    /**
     * Builds the view showing the uniform requirements of a shift.
     *
     * @param context the Context used to inflate the layout
     * @param uniformRequirements Data to bind to the view
     * @param xProvided format string for each provided item
     * @param beltRequired text shown when a belt is required
     */
    fun getUniformRequirementsView(
        context: Context,
        uniformRequirements: UniformData?,
        xProvided: String,
        beltRequired: String
    ): View {

        // When uniformRequirements is null, the let block is skipped and this view is returned
        // with the visibilities and texts set in its layout.
        val uniformReqView = LayoutInflater
                .from(context)
                .inflate(R.layout.uniform_requirements, null, false)

        // Each section below uses the same rule. A section is hidden only when all of its inputs
        // are null or empty. Inside a shown section, each line is hidden when its own list is null
        // or empty.
        uniformRequirements?.let { data ->

            var isShirtSectionHidden = false
            // Unlike the shirt flag, these three are assigned on every path before they are read,
            // so they need no initial value.
            var isPantsSectionHidden: Boolean
            var isShoeSectionHidden: Boolean
            var isProvidedSectionHidden: Boolean

            // if shirt is provided by the company, simply place text in the section
            if (data.provided?.contains("shirt") == true) {
                // When the shirt is provided, only the provided line stays. The shirt flag keeps
                // its false value, so the section counts as shown for the "other" label.
                uniformReqView.findViewById<TextView>(R.id.shirtProvided).visibility = View.VISIBLE
                uniformReqView.findViewById<TextView>(R.id.shirtType).visibility = View.GONE
                uniformReqView.findViewById<TextView>(R.id.shirtColors).visibility = View.GONE
            } else {
                // hide the shirt section if each arrays are empty or null
                val shirt = data.shirt

                // For example, colors ["white"] with types null gives false: the section is shown
                // with only the colors line.
                isShirtSectionHidden =
                        shirt?.colors.isNullOrEmpty() && shirt?.types.isNullOrEmpty()

                if (isShirtSectionHidden) {
                    uniformReqView.findViewById<RelativeLayout>(R.id.shirtSection).visibility =
                            View.GONE
                } else {
                    uniformReqView.findViewById<TextView>(R.id.shirtProvided).visibility =
                            View.GONE
                    uniformReqView.findViewById<TextView>(R.id.shirtColors).apply {
                        visibility =
                                if (!shirt?.colors.isNullOrEmpty()) View.VISIBLE else View.GONE
                        // This apply is nested inside the shirtColors apply. Within it, text
                        // refers to shirtType, and the text set after it goes back to shirtColors.
                        uniformReqView.findViewById<TextView>(R.id.shirtType).apply {
                            visibility =
                                    if (!shirt?.types.isNullOrEmpty()) View.VISIBLE else View.GONE
                            text = getConcatenatedBulletedString(shirt?.types)
                        }
                        text = getConcatenatedBulletedString(shirt?.colors)
                    }
                    uniformReqView.findViewById<RelativeLayout>(R.id.shirtSection).visibility =
                            View.VISIBLE
                }
            }

            // show pants section
            val pants = data.pants

            // A belt color alone keeps the pants section visible, even when the pants lists are
            // both empty.
            isPantsSectionHidden =
                    (pants?.colors.isNullOrEmpty() &&
                            pants?.types.isNullOrEmpty() &&
                            data.beltColor.isNullOrEmpty())

            if (isPantsSectionHidden) {
                uniformReqView.findViewById<RelativeLayout>(R.id.pantsSection).visibility =
                        View.GONE
            } else {
                uniformReqView.findViewById<TextView>(R.id.pantsType).apply {
                    visibility =
                            if (!pants?.types.isNullOrEmpty()) View.VISIBLE else View.GONE
                    text = getConcatenatedBulletedString(pants?.types)
                }

                uniformReqView.findViewById<TextView>(R.id.pantsColors).apply {
                    text = getConcatenatedBulletedString(pants?.colors)
                    visibility =
                            if (!pants?.colors.isNullOrEmpty()) View.VISIBLE else View.GONE
                }

                uniformReqView.findViewById<TextView>(R.id.beltRequired).apply {
                    // With a beltRequired argument of "Belt required" and beltColor "black", the
                    // text becomes "Belt required, black". Without a color, it is just the
                    // argument.
                    val beltText = if (!data.beltColor.isNullOrEmpty()) {
                        "${beltRequired}, ${data.beltColor}"
                    } else {
                        beltRequired
                    }

                    text = beltText

                    // This line's visibility follows the beltRequired flag, not beltColor. A color
                    // with the flag false keeps the section shown but hides this line.
                    visibility = if (data.beltRequired) View.VISIBLE else View.GONE
                }

                uniformReqView.findViewById<RelativeLayout>(R.id.pantsSection).visibility =
                        View.VISIBLE
            }

            // display shoes section
            val shoes = data.shoes
            isShoeSectionHidden =
                    shoes?.types.isNullOrEmpty() && shoes?.colors.isNullOrEmpty()

            if (isShoeSectionHidden) {
                uniformReqView.findViewById<RelativeLayout>(R.id.shoeSection).visibility =
                        View.GONE
            } else {
                uniformReqView.findViewById<TextView>(R.id.shoeType).apply {
                    visibility = if (!shoes?.types.isNullOrEmpty()) View.VISIBLE else View.GONE
                    text = getConcatenatedBulletedString(shoes?.types)
                }

                uniformReqView.findViewById<TextView>(R.id.shoeColors).apply {
                    visibility =
                            if (!shoes?.colors.isNullOrEmpty()) View.VISIBLE else View.GONE
                    text = getConcatenatedBulletedString(shoes?.colors)
                }

                uniformReqView.findViewById<RelativeLayout>(R.id.shoeSection).visibility =
                        View.VISIBLE
            }

            // display the providedSection
            isProvidedSectionHidden = data.provided.isNullOrEmpty()

            if (isProvidedSectionHidden) {
                // providedThree is hidden here and otherwise shown only when a third item exists.
                // With fewer than three items, it keeps the visibility and text from its layout,
                // and so does providedTwo with one item.
                uniformReqView.findViewById<TextView>(R.id.providedThree).visibility =
                        View.GONE
                uniformReqView.findViewById<RelativeLayout>(R.id.providedSection).visibility =
                        View.GONE
            } else {

                // Only indexes 0 to 2 have a TextView. Items after the third fall through the when
                // and are not shown.
                data.provided?.forEachIndexed { index, item ->

                    when (index) {
                        0 -> uniformReqView.findViewById<TextView>(R.id.providedOne).text =
                                xProvided.format(item)
                        1 -> uniformReqView.findViewById<TextView>(R.id.providedTwo).text =
                                xProvided.format(item)
                        2 -> uniformReqView.findViewById<TextView>(R.id.providedThree).apply {
                            text = xProvided.format(item)
                            visibility = View.VISIBLE
                        }
                    }
                }
                uniformReqView.findViewById<RelativeLayout>(R.id.providedSection).visibility =
                        View.VISIBLE
            }

            // display the other requirements section
            val other = data.otherRequirements
            // The label is hidden when all four earlier flags are true. In that case the
            // requirements are shown as plain content with no heading.
            if (!other.isNullOrEmpty()) {

                // the label is only needed when another section is shown
                uniformReqView.findViewById<TextView>(R.id.otherLabel).visibility =
                        if (isShirtSectionHidden &&
                                isPantsSectionHidden &&
                                isShoeSectionHidden &&
                                isProvidedSectionHidden
                        ) {
                            View.GONE
                        } else {
                            View.VISIBLE
                        }

                uniformReqView.findViewById<TextView>(R.id.otherContent)
                        .apply {
                            // Each requirement gets its own line, joined with newlines and no
                            // bullet.
                            text = other.joinToString("\n")
                            visibility = View.VISIBLE
                        }
            } else {
                uniformReqView.findViewById<TextView>(R.id.otherLabel).visibility = View.GONE
                uniformReqView.findViewById<TextView>(R.id.otherContent).visibility = View.GONE
            }
        }

        return uniformReqView
    }

    /**
     * Returns the strings joined by commas, prefixed with a single bullet.
     *
     *  \u2022 value1, value2, value3
     *
     * @param stringsList The list to be flattened
     *
     * @return A bullet followed by the elements separated by a comma.
     */
    private fun getConcatenatedBulletedString(stringsList: List<String>?): String {

        // The bullet is added before any item, so a null or empty list returns just the bullet and
        // a space. The callers hide such lines through their own isNullOrEmpty checks. For
        // ["black", "navy"], the result is "• black, navy".
        var concatenated = "\u2022 "

        stringsList?.forEachIndexed { index, item ->
            concatenated += item
            // The comma is added after every item except the last, so there is no trailing
            // separator.
            if (index < stringsList.size - 1) {
                concatenated += ", "
            }
        }

        return concatenated
    }

    /**
     * A non-null managerOnDuty string takes priority over the Manager object. In that case the
     * location phone, prompts and managerInfo are left as they were. isHistoricalRecord comes
     * before required parameters, so callers can skip it only by using named arguments.
     */
    fun handleManagerOnDuty(
        isHistoricalRecord: Boolean = false,
        view: View,
        managerOnDuty: String?,
        manager: Manager?,
        locationPhone: String?,
        roundedTransform: Transformation,
        avatarPlaceholder: Drawable?
    ) {
        if (managerOnDuty != null) {
            view.findViewById<TextView>(R.id.managerName).text = managerOnDuty
            // INVISIBLE hides the phone but keeps its space, so the layout around the name does
            // not shift.
            view.findViewById<TextView>(R.id.managerPhone).visibility = View.INVISIBLE
            view.findViewById<ImageView>(R.id.managerPic).setImageDrawable(avatarPlaceholder)
        } else {

            // The location phone is handled before the manager check, so it is set even when
            // manager is null. In that case, the name, phone and avatar are left unchanged.
            if (!locationPhone.isNullOrEmpty()) {
                view.findViewById<TextView>(R.id.locationPhone).apply {
                    text = locationPhone.formatAsPhoneNumber()
                    visibility = View.VISIBLE
                }
                view.findViewById<TextView>(R.id.locationLabel).visibility = View.VISIBLE

            } else {
                view.findViewById<TextView>(R.id.locationPhone).visibility = View.GONE
                view.findViewById<TextView>(R.id.locationLabel).visibility = View.GONE
            }

            if (manager != null) {
                view.findViewById<TextView>(R.id.managerName).apply {
                    text = "${manager.firstName} ${manager.lastName}"
                }
                view.findViewById<TextView>(R.id.managerPhone).apply {
                    // A null manager phone sets the text to null, which leaves the TextView empty.
                    text = manager.phone?.formatAsPhoneNumber()
                }

                // For historical records, the name and phone are still filled in, but the contact
                // prompts and the managerInfo block holding them are hidden.
                if (isHistoricalRecord) {
                    view.findViewById<TextView>(R.id.questionsAboutShiftText).visibility =
                            View.GONE
                    view.findViewById<TextView>(R.id.firstTryContactingText).visibility =
                            View.GONE
                    view.findViewById<ConstraintLayout>(R.id.managerInfo).visibility = View.GONE
                } else {
                    view.findViewById<TextView>(R.id.questionsAboutShiftText).visibility =
                            View.VISIBLE
                    view.findViewById<TextView>(R.id.firstTryContactingText).visibility =
                            View.VISIBLE
                    view.findViewById<ConstraintLayout>(R.id.managerInfo).visibility = View.VISIBLE
                }

                if (!manager.avatarUrl.isNullOrEmpty()) {
                    // Picasso loads the avatar asynchronously and applies roundedTransform. fit()
                    // scales the image to the ImageView's measured size, so the image is set once
                    // layout has run.
                    Picasso.with(view.context)
                            .load(manager.avatarUrl)
                            .transform(roundedTransform)
                            .fit()
                            .into(view.findViewById<ImageView>(R.id.managerPic))

                } else {
                    // With no avatar URL, the placeholder replaces any image left over from an
                    // earlier binding of this view.
                    view.findViewById<ImageView>(R.id.managerPic)
                            .setImageDrawable(avatarPlaceholder)
                }
            }
        }
        // The container is made visible on every call, whichever branch filled it.
        view.findViewById<LinearLayout>(R.id.managerOnDutyLayout).visibility = View.VISIBLE
    }
}
