/*
 * Shows the terms screen for a set of document version ids and, on each confirm tap, hands the
 * whole set to PactSafeCoordinator. The ids come from the newInstance arguments on first creation
 * and from the saved state after recreation. onViewCreated turns the terms-of-use and
 * privacy-policy phrases in the explanation text into links.
 */
package co.sytario.work.app.views.pactsafe

import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.sytario.work.app.R
import java.util.regex.Pattern

class TOCFragment : Fragment() {

    private var trigger = PactSafeActivity.UNKNOWN

    private var documentVersionIds: Array<String> = arrayOf()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_toc, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // Without arguments the ids stay empty, and a tap then emits an empty array.
            documentVersionIds = arguments?.getStringArray(DOCUMENT_VERSION_IDS) ?: arrayOf()
        } else {
            documentVersionIds = savedInstanceState.getStringArray(DOCUMENT_VERSION_IDS) ?: arrayOf()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val termsOfUse: String = resources.getString(R.string.terms_of_use)
        val privacyPolicy: String = resources.getString(R.string.privacy_policy)
        // The resource strings are compiled as regular expressions, so any regex metacharacters in
        // a translated phrase change what matches.
        val termOfUsePattern = Pattern.compile(termsOfUse)
        val privacyPolicyPattern = Pattern.compile(privacyPolicy)

        // The TransformFilter ignores the matched text and returns a fixed target, so every match
        // of the phrase links to the same page.
        Linkify.addLinks(requireView().findViewById<TextView>(R.id.termsOfUseExplanationTextView), termOfUsePattern, null, null, Linkify.TransformFilter { match, url -> "https://vault.pactsafe.io/s/YOUR_PACTSAFE_SITE_ID/legal.html?g=YOUR_PACTSAFE_GROUP_ID#shifts" })
        Linkify.addLinks(requireView().findViewById<TextView>(R.id.termsOfUseExplanationTextView), privacyPolicyPattern, null, null, Linkify.TransformFilter { match, url -> "https://vault.pactsafe.io/s/YOUR_PACTSAFE_SITE_ID/legal.html?g=YOUR_PACTSAFE_GROUP_ID#privacy" })

        view.findViewById<Button>(R.id.confirmButton).setOnClickListener {
            // Each tap emits the full array again; the activity posts it only while it is resumed.
            PactSafeCoordinator.confirmDocuments(documentVersionIds)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putStringArray(DOCUMENT_VERSION_IDS, documentVersionIds)
        super.onSaveInstanceState(outState)
    }

    private fun changeButtonState(button: Button?, shouldEnable: Boolean) {
        button?.isEnabled = shouldEnable
    }

    companion object {
        const val DOCUMENT_VERSION_IDS = "key_document_version_ids"

        /**
         * Passing the ids through arguments rather than a field lets the framework recreate the
         * fragment with the same ids.
         */
        fun newInstance(documentVersionIds: Array<String>): TOCFragment {
            val args: Bundle = Bundle()
            args.putStringArray(DOCUMENT_VERSION_IDS, documentVersionIds)

            val fragment = TOCFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
