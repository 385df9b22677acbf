/*
 * Shows one strike at a time. It reads the strike list from its launching intent and sends it to
 * the presenter as a SetStrikeList event. It renders each state that comes back by swapping in a
 * StrikeFragment for the first strike still in the list. Once loading has begun and the list is
 * empty, the activity finishes, so dismissing the last strike closes it. The intent is read only
 * on first creation; after that, the state comes from the ViewModel-scoped presenter.
 */
package co.sytario.work.app.views.strikes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders

import co.sytario.work.app.R
import co.sytario.work.app.services.coordinators.global.Strike

import com.coreyhorn.mvpiframework.views.MVIActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.ArrayList

const val STRIKES = "strikes_key"
const val CONTACT_US_REQUEST_CODE = 999

class StrikeActivity :
        MVIActivity<StrikeActivityEvent, StrikeActivityResult, StrikeActivityState>() {

    companion object {
        /**
         * The list is copied into an ArrayList because the extra needs one, and
         * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this screen.
         */
        fun start(context: Context, strikes: List<Strike>) {
            val intent = Intent(context, StrikeActivity::class.java)
            intent.putParcelableArrayListExtra(STRIKES, ArrayList(strikes))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    override var lifecycleOwner: LifecycleOwner = this
    override fun initialState() = StrikeActivityState.initial()
    override fun presenterProvider(): StrikeActivityPresenter =
            ViewModelProviders.of(this).get(StrikeActivityPresenter::class.java)

    override fun setupViewBindings(view: View) { }


    override fun renderState(view: View, state: StrikeActivityState) {
        when {
            // Checked first so that an empty list never reaches the indexing below. For example,
            // dismissing the only strike yields an empty list with FinishedLoad, and the activity
            // finishes.
            state.loadingState !is LoadingState.InitialLoad && state.strikes.isEmpty() -> {
                finish()
            }

            state.loadingState is LoadingState.FinishedLoad -> {
                // Safe here only because the branch above caught every empty list outside
                // InitialLoad.
                val singleStrike = state.strikes[0]
                showNextStrike(singleStrike)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_strike)

        // Skipped on recreation, because the presenter already holds the strike list and resending
        // it would reset any dismissals.
        if (savedInstanceState == null) {
            when {
                intent.extras == null -> {
                    FirebaseCrashlytics.getInstance().recordException(
                            Throwable("empty strike list when strikes expected")
                    )
                    finish()
                }

                else -> {
                    val strikes = intent
                            .extras!!
                            .getParcelableArrayList<Strike>(STRIKES)

                    when {
                        strikes.isEmpty() -> {
                            FirebaseCrashlytics.getInstance().recordException(
                                    Throwable("empty strike list when strikes expected")
                            )
                            finish()
                        }

                        else -> {
                            // The presenter answers with FinishedLoad, which triggers the first
                            // showNextStrike.
                            events.onNext(StrikeActivityEvent.SetStrikeList(strikes))
                        }
                    }
                }
            }
        }
    }

    private fun showNextStrike(strike: Strike) {
        val fragment = StrikeFragment.newInstance(strike)

        // replace keeps a single strike fragment in the container, and allowing state loss lets
        // the swap commit even after state has been saved.
        supportFragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(
                        R.id.activity_strike_container,
                        fragment)
                .commitAllowingStateLoss()
    }
}
