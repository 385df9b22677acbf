/*
 * Walks the user through confirming a list of documents and then closes or opens the dashboard.
 * The document list comes from the launch intent or the saved state. showNextFragmentOrFinish
 * places a TOCFragment carrying every remaining version id. The fragment's confirm taps arrive
 * through PactSafeCoordinator and are posted to the service. A Success response from the confirm
 * stream prunes the list and shows the next fragment or finishes. Both subscriptions exist only
 * between onResume and onPause.
 */
package co.sytario.work.app.views.pactsafe

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import co.sytario.work.app.R
import co.sytario.work.app.services.Services
import co.sytario.work.app.services.pactsafe.PactSafeGetCollectionItem
import co.sytario.work.app.services.pactsafe.PactSafeServicePostResponse
import co.sytario.work.app.views.main.DASHBOARD_TAB
import co.sytario.work.app.views.main.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

class PactSafeActivity : AppCompatActivity() {
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Documents still awaiting confirmation; saved under DOCUMENTS_KEY so it survives recreation,
     * and an empty list makes showNextFragmentOrFinish close the screen.
     */
    private var documents: ArrayList<PactSafeGetCollectionItem> = arrayListOf()

    private val disposable: CompositeDisposable = CompositeDisposable()
    /**
     * Defaults to true when the extra is absent, while start() always writes it and defaults to
     * false.
     */
    private var directUserToDashboardOnFinish: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        directUserToDashboardOnFinish = intent.extras?.getBoolean(
                KEY_DIRECT_USER_TO_DASH,
                true
        ) ?: true

        setContentView(R.layout.activity_pactsafe)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // On recreation the FragmentManager restores the shown fragment, so only the list is
        // reloaded; with no extras on first launch nothing is shown and the screen stays open.
        if (savedInstanceState == null) {
            if (intent.extras != null) {
                documents = intent.extras?.getParcelableArrayList(DOCUMENTS_KEY) ?: arrayListOf()
                showNextFragmentOrFinish()
            }
        } else {
            documents = savedInstanceState.getParcelableArrayList(DOCUMENTS_KEY) ?: arrayListOf()
        }

    }

    override fun onResume() {
        super.onResume()

        // Fragments whose tag equals a confirmed version id are removed. For example, documents
        // with ids A, B, C and a response of [A, B] leave [C], and a new fragment for [C] replaces
        // the current one.
        disposable.add(Services.pactSafeService.pactSafeConfirmStream().subscribeOn(AndroidSchedulers.mainThread()).subscribe { response: PactSafeServicePostResponse ->
            when (response) {
                is PactSafeServicePostResponse.Success -> {
                    setResult(Activity.RESULT_OK)

                    val fragmentsToReplace = arrayListOf<Fragment>()
                    response.documentVersionIds.forEach {
                        val fragment: Fragment? = supportFragmentManager.findFragmentByTag(it)
                        fragment?.let {
                            fragmentsToReplace.add(it)
                        }
                    }
                    fragmentsToReplace.forEach {
                        // Allowing state loss keeps the commit from throwing if the response
                        // arrives after state was saved.
                        supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
                    }
                    documents = removeConfirmedDocuments(documents, response.documentVersionIds)
                    showNextFragmentOrFinish()
                }
                is PactSafeServicePostResponse.Error -> {
                    // The list and fragment are left unchanged, so the user can tap confirm again.
                    Toast.makeText(this,
                            getString(R.string.we_were_unable_to_send_your_response_check_network),
                            Toast.LENGTH_SHORT).show()
                }
            }
        })

        // Each id array tapped in a TOCFragment is posted as a list; taps made while paused reach
        // no subscriber and are lost.
        disposable.add(PactSafeCoordinator.documentConfirmations().subscribeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    Services.pactSafeService.postPactSafeConfirm(it.toList())
                })
    }

    override fun onPause() {
        super.onPause()
        // clear() disposes both subscriptions but keeps the container usable for the next
        // onResume.
        disposable.clear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(DOCUMENTS_KEY, documents)
        super.onSaveInstanceState(outState)
    }

    private fun showNextFragmentOrFinish() {
        if (documents.isEmpty()) {
            finishOrShowMain()
        } else {
            // All remaining ids go into one fragment, so a single confirm covers them; the !!
            // throws if any document lacks a documentVersionId.
            val fragment = TOCFragment.newInstance(documents.map { it.documentVersionId!! }.toTypedArray())
            val fragmentManager: FragmentManager = supportFragmentManager
            val transaction: FragmentTransaction = fragmentManager.beginTransaction()
            transaction.replace(R.id.activity_pactsafe_coordinator, fragment, null).commitAllowingStateLoss()
        }
    }

    private fun finishOrShowMain() {
        // With the flag set, MainActivity opens on DASHBOARD_TAB before this screen finishes;
        // otherwise the user returns to whatever is below it.
        if (directUserToDashboardOnFinish) {
            startActivity(
                    MainActivity.get(baseContext, DASHBOARD_TAB))
            finish()
        } else {
            finish()
        }
    }

    private fun changeButtonState(button: Button?, shouldEnable: Boolean) {
        button?.isEnabled = shouldEnable
    }

    /**
     * Only finishOrShowMain closes this screen.
     */
    override fun onBackPressed() {
        // Explicitly disabled
    }

    /**
     * Keeps the original order and drops every document whose version id appears in
     * confirmedVersionIds; duplicates in either list cause no error.
     */
    private fun removeConfirmedDocuments(documents: List<PactSafeGetCollectionItem>, confirmedVersionIds: List<String>): ArrayList<PactSafeGetCollectionItem> {
        return documents.filter {
            !confirmedVersionIds.contains(it.documentVersionId)
        }.toCollection(ArrayList())
    }

    companion object {
        const val DOCUMENTS_KEY = "key_documents"
        private const val KEY_DIRECT_USER_TO_DASH = "key_direct_user_to_dash"

        const val UNKNOWN = "Unknown"

        @JvmStatic
        fun start(activity: Activity, documents: ArrayList<PactSafeGetCollectionItem>, directUserToDashboard: Boolean = false) {
            val intent = Intent(activity, PactSafeActivity::class.java)
            intent.putParcelableArrayListExtra(DOCUMENTS_KEY, documents)
            intent.putExtra(KEY_DIRECT_USER_TO_DASH, directUserToDashboard)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
        }
    }

}
