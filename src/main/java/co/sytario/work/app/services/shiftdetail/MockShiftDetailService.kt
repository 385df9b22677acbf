/*
 * Implements the shift detail service by answering every request at once with a fixed, successful
 * result built in memory. Each action method pushes one result into its own PublishSubject, and
 * the matching stream method hands that subject out as an Observable, so a caller must subscribe
 * before calling the action. Detail requests always yield the same hard-coded shift, with only the
 * id and a single restriction varied. No state links the calls, so claiming, dropping or joining a
 * waitlist leaves later detail results unchanged.
 */
package co.sytario.work.app.services.shiftdetail

import co.sytario.work.app.services.coordinators.global.GlobalSections
import co.sytario.work.app.services.shared.ShiftTag
import co.sytario.work.app.views.detail.shiftdetail.Brand
import co.sytario.work.app.views.detail.shiftdetail.ClothingArticle
import co.sytario.work.app.views.detail.shiftdetail.FlexStartOption
import co.sytario.work.app.views.detail.shiftdetail.Group
import co.sytario.work.app.views.detail.shiftdetail.GroupMember
import co.sytario.work.app.views.detail.shiftdetail.Manager
import co.sytario.work.app.views.detail.shiftdetail.Restriction
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailContent
import co.sytario.work.app.views.detail.shiftdetail.ShiftDetailResponse
import co.sytario.work.app.views.detail.shiftdetail.ShiftLocation
import co.sytario.work.app.views.detail.shiftdetail.UniformData

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.Calendar
import java.util.Date

/**
 * Overrides inherit the interface's default arguments and may not declare their own, so
 * getShiftDetails(id) passes false and claimShift(id) passes 0 even when called on this class
 * directly.
 */
class MockShiftDetailService: IShiftDetailService {
    /**
     * There is one subject for each result kind. A PublishSubject delivers an item only to
     * observers subscribed at the moment of onNext and keeps nothing for later subscribers, so a
     * result emitted before anyone subscribes is lost. RxJava requires the onNext calls on a
     * subject to be made serially.
     */
    private val shiftResults = PublishSubject.create<ShiftDetailServiceResult>()
    private val shiftClaimResults = PublishSubject.create<ShiftClaimResult>()
    private val shiftDropResults = PublishSubject.create<ShiftDropResult>()
    private val shiftWaitlistJoinResults = PublishSubject.create<ShiftWaitlistJoinResult>()

    private fun getRandomShiftRestrictionAsList() : List<Restriction> {
        val restrictions = ArrayList<Restriction>()

        return restrictions
    }


    /**
     * Ignores invalidateCachedWorker. It emits a Success on the calling thread before returning,
     * and only the subscribers present at that moment receive it.
     */
    override fun getShiftDetails(id: String, invalidateCachedWorker: Boolean) {

        // The content carries the given id unchanged and the toString text of SHIFT_CLAIMED as its
        // only restriction, so every id looks like a claimed shift. Its other fields are literals:
        // active, flexStart and allTestsPassed are true, userIsOnWaitlist is false, and
        // managerOnDuty, testsDeadlineDate, shiftResult and all six GlobalSections slots are null.
        // The wages are set separately to hourly 10.0, bonus 5.0 and total 70.0, so editing one
        // does not recompute the others.
        shiftResults.onNext(ShiftDetailServiceResult.Success(getShiftWithSpecificRestriction(
                id,
                Restriction.SHIFT_CLAIMED.toString()
        )))
    }

    /**
     * This is public but not part of the interface. It moves the current instant by whole days and
     * keeps the current time of day. For example, 0 gives now, 1 gives this time tomorrow, and -1
     * gives this time yesterday.
     */
    fun getDaysFromNow(daysFromToday: Int): Date {
        // A new Calendar is made on each call, in the default time zone and locale, so the result
        // moves with the system clock and zone.
        val now = Calendar.getInstance()
        // Calendar.add carries into larger fields, so adding 1 on the last day of a year gives the
        // first day of the next year.
        now.add(Calendar.DAY_OF_YEAR, daysFromToday)
        // getTime returns a new Date, so later changes to a Calendar would not alter the returned
        // value.
        return now.time
    }

    /**
     * id is copied unchanged into the content. restriction becomes the single entry of
     * shiftRestrictions, replacing nothing else.
     */
    private fun getShiftWithSpecificRestriction(id: String, restriction: String) : ShiftDetailResponse {
        // the same flex option is shown five times
        val option = FlexStartOption(getDaysFromNow(1), 33.0, 0)
        // Start and end are fixed instants 21,600,000 ms apart, which is six hours. The flex
        // option date comes from the current clock, so it changes between calls
        // while the shift times never do. The GROUP tag label is literal text, so changing
        // groupCount or filledCount will not update it. The member list repeats the same five
        // entries four times, 20 in all.
        return ShiftDetailResponse(
            GlobalSections(null, null, null, null, null, null),
            ShiftDetailContent(
                id = id,
                active = true,
                startDate = Date(1519394400000),
                endDate = Date(1519416000000),
                flexStartOptions = listOf(
                    option,
                    option,
                    option,
                    option,
                    option
                ),
                description = "Hi SNAGr and welcome to Riverside Brewing Co.! In this shift, you will be exposed to how Riverside works behind the scenes! You'll help us package our product and get it ready for distribution.",
                hourlyWage = 10.0,
                bonusWage = 5.0,
                totalWage = 70.0,
                name = "Packaging",
                shiftRestrictions = listOf(restriction),
                uniform = UniformData(
                        emptyList(),
                        ClothingArticle(
                            listOf("shirt"),
                            listOf("white, black")
                        ),
                        ClothingArticle(
                            listOf("shirt"),
                            listOf("white, black")
                        ),
                        ClothingArticle(
                            listOf("shirt"),
                            listOf("white, black")
                        ),
                        beltRequired = false,
                        beltColor = null,
                        otherRequirements = emptyList()
                ),
                location = ShiftLocation(
                        "Scott's Addition",
                        "12345 Main Street",
                        "",
                        "Richmond",
                        "VA",
                        zip = 23233,
                        phone = "(804) 555-5555",
                        distanceInMiles = 10.0,
                        notes = "This should contain some notes about the location such as where to park.",
                        url = "http://google.com"
                ),
                managerProfile = Manager(
                        firstName = "Jamie",
                        lastName = "Rivera",
                        avatarUrl = "https://media.example/content/profile/manager.jpg",
                        phone = "(804) 555-5555"
                ),
                businessRating = 99.0,
                brand = Brand(
                        name = "Riverside Brewing Co.",
                        logoUrl = "https://media.example/content/brand/brand.png",
                        trainingUrl = "http://training.example/work/training/brands/brand/?shiftId=shift"
                ),
                notes = "Additional Notes about this Shift",
                paidBreak = "30-minute paid break",
                group = Group(
                    groupCount = 20,
                    filledCount = 19,
                    groupMembers = listOf(
                        GroupMember(
                            picture = "http://ll-media.tmz.com/2016/02/08/0208-michael-jordan-crying-ap-twitter-3.jpg",
                            displayName = "Cam Newton"
                        ),
                        GroupMember(
                            picture = "https://i.kym-cdn.com/photos/images/newsfeed/001/031/554/c2e.jpg",
                            displayName = "Hulk Hogan"
                        ),
                        GroupMember(
                            picture = "https://pixel.nymag.com/imgs/daily/following/2015/12/28/zionzhjkueuzirjym2gs.w215.h143.2x.jpg",
                            displayName = "Lonely Jordan"
                        ),
                        GroupMember(
                            picture = "https://redirect.media.tumblr.com/image?url=/6a8b5bd24fc71e82e914b8bde54599a7/tumblr_nkpqu5Sy2N1uptjfqo1_500.jpg",
                            displayName = "Presidential Rock"
                        ),
                        GroupMember(
                            picture = "https://i1.kym-cdn.com/photos/images/original/001/112/696/da8.jpg",
                            displayName = "Abraham Lincoln"
                        ),
                        GroupMember(
                            picture = "http://ll-media.tmz.com/2016/02/08/0208-michael-jordan-crying-ap-twitter-3.jpg",
                            displayName = "Cam Newton"
                        ),
                        GroupMember(
                            picture = "https://i.kym-cdn.com/photos/images/newsfeed/001/031/554/c2e.jpg",
                            displayName = "Hulk Hogan"
                        ),
                        GroupMember(
                            picture = "https://pixel.nymag.com/imgs/daily/following/2015/12/28/zionzhjkueuzirjym2gs.w215.h143.2x.jpg",
                            displayName = "Lonely Jordan"
                        ),
                        GroupMember(
                            picture = "https://redirect.media.tumblr.com/image?url=/6a8b5bd24fc71e82e914b8bde54599a7/tumblr_nkpqu5Sy2N1uptjfqo1_500.jpg",
                            displayName = "Presidential Rock"
                        ),
                        GroupMember(
                            picture = "https://i1.kym-cdn.com/photos/images/original/001/112/696/da8.jpg",
                            displayName = "Abraham Lincoln"
                        ),
                        GroupMember(
                            picture = "http://ll-media.tmz.com/2016/02/08/0208-michael-jordan-crying-ap-twitter-3.jpg",
                            displayName = "Cam Newton"
                        ),
                        GroupMember(
                            picture = "https://i.kym-cdn.com/photos/images/newsfeed/001/031/554/c2e.jpg",
                            displayName = "Hulk Hogan"
                        ),
                        GroupMember(
                            picture = "https://pixel.nymag.com/imgs/daily/following/2015/12/28/zionzhjkueuzirjym2gs.w215.h143.2x.jpg",
                            displayName = "Lonely Jordan"
                        ),
                        GroupMember(
                            picture = "https://redirect.media.tumblr.com/image?url=/6a8b5bd24fc71e82e914b8bde54599a7/tumblr_nkpqu5Sy2N1uptjfqo1_500.jpg",
                            displayName = "Presidential Rock"
                        ),
                        GroupMember(
                            picture = "https://i1.kym-cdn.com/photos/images/original/001/112/696/da8.jpg",
                            displayName = "Abraham Lincoln"
                        ),
                        GroupMember(
                            picture = "http://ll-media.tmz.com/2016/02/08/0208-michael-jordan-crying-ap-twitter-3.jpg",
                            displayName = "Cam Newton"
                        ),
                        GroupMember(
                            picture = "https://i.kym-cdn.com/photos/images/newsfeed/001/031/554/c2e.jpg",
                            displayName = "Hulk Hogan"
                        ),
                        GroupMember(
                            picture = "https://pixel.nymag.com/imgs/daily/following/2015/12/28/zionzhjkueuzirjym2gs.w215.h143.2x.jpg",
                            displayName = "Lonely Jordan"
                        ),
                        GroupMember(
                            picture = "https://redirect.media.tumblr.com/image?url=/6a8b5bd24fc71e82e914b8bde54599a7/tumblr_nkpqu5Sy2N1uptjfqo1_500.jpg",
                            displayName = "Presidential Rock"
                        ),
                        GroupMember(
                            picture = "https://i1.kym-cdn.com/photos/images/original/001/112/696/da8.jpg",
                            displayName = "Abraham Lincoln"
                        )
                    )
                ),
                tags = listOf(
                    ShiftTag(
                        type = "MATCH",
                        value = "MATCH"
                    ),
                    ShiftTag(
                        type = "GREAT_FIRST_SHIFT",
                        value = "GREAT FIRST SHIFT"
                    ),
                    ShiftTag(
                        type = "GROUP",
                        value = "GROUP - 19/20 FILLED"
                    )
                ),
                flexStart = true,
                managerOnDuty = null,
                networkType = "PUBLIC",
                allTestsPassed = true,
                testsDeadlineDate = null,
                shiftResult = null,
                userIsOnWaitlist = false
            )
        )
    }

    /**
     * Ignores minutesOffset and never checks the id. It always emits ClaimConfirmed with the given
     * id and null as the second argument.
     */
    override fun claimShift(id: String, minutesOffset:Int) {
        shiftClaimResults.onNext(ShiftClaimResult.ClaimConfirmed(id, null))
    }

    /**
     * Ignores reason and always emits DropConfirmed for the id, even if no claim was made first.
     */
    override fun dropShift(id: String, reason: String) {
        shiftDropResults.onNext(ShiftDropResult.DropConfirmed(id))
    }

    /**
     * Always confirms the join. Details fetched afterwards still report userIsOnWaitlist as false,
     * because nothing records the join.
     */
    override fun joinWaitlist(id: String) {
        shiftWaitlistJoinResults.onNext(ShiftWaitlistJoinResult.WaitlistJoinConfirmed(id))
    }

    /**
     * Returns the same subject on every call, typed as Observable, so all subscribers share one
     * stream and each getShiftDetails emission reaches every current subscriber.
     */
    override fun shiftDetailResults(): io.reactivex.Observable<ShiftDetailServiceResult> {
        return shiftResults
    }

    /**
     * Pairs with claimShift; subscribe here before claiming, or the ClaimConfirmed is missed.
     */
    override fun shiftClaimResults(): io.reactivex.Observable<ShiftClaimResult> {
        return shiftClaimResults
    }

    /**
     * Pairs with dropShift; only subscribers present when dropShift runs get its DropConfirmed.
     */
    override fun shiftDropResults(): io.reactivex.Observable<ShiftDropResult> {
        return shiftDropResults
    }

    /**
     * Pairs with joinWaitlist and, like the other streams, replays nothing to late subscribers.
     */
    override fun shiftWaitlistJoinResults(): io.reactivex.Observable<ShiftWaitlistJoinResult> {
        return shiftWaitlistJoinResults
    }
}
