/*
 * Shows one onboarding page built from an image, a title, a subtitle and bottom text, all passed
 * in through the arguments Bundle that newInstance builds. onCreateView reads those values back
 * with the same keys and fills the inflated views. onViewCreated sends taps on the exit icon to
 * OnboardingCoordinator.exit(), and onDestroy disposes that subscription.
 */
package co.sytario.work.app.views.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment
import co.sytario.work.app.R
import co.sytario.work.app.views.onboarding.OnboardingCoordinator
import com.coreyhorn.mvpiframework.disposeWith
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.disposables.CompositeDisposable

class OnboardingImageFragment : Fragment() {

  /**
   * Replaced in every onViewCreated, so each new view gets its own container for its click
   * subscription.
   */
  private var disposables: CompositeDisposable = CompositeDisposable()

  companion object {

    // Keys shared by newInstance and onCreateView; if one side changes alone, getInt returns 0 and
    // getString returns null, leaving that view without an image or text.
    private const val KEY_IMAGE_RESOURCE = "keyImageResource"
    private const val KEY_TITLE = "keyTitle"
    private const val KEY_SUBTITLE = "keySubTitle"
    private const val KEY_BOTTOM_TEXT = "keyBottomText"

    // Values go into the arguments Bundle rather than constructor parameters because the system
    // restores arguments when it recreates the fragment.
    fun newInstance(@DrawableRes imageRes: Int, title: String, subTitle: String, bottomText: String): OnboardingImageFragment =
        OnboardingImageFragment().apply {
          val args = Bundle()
          args.putInt(KEY_IMAGE_RESOURCE, imageRes)
          args.putString(KEY_TITLE, title)
          args.putString(KEY_SUBTITLE, subTitle)
          args.putString(KEY_BOTTOM_TEXT, bottomText)
          arguments = args
        }
  }

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_onboarding_image, container, false)
    // Without arguments, for example when the fragment is created without newInstance, the views
    // keep what the layout defines.
    arguments?.let { arg ->
      view.findViewById<ImageView>(R.id.image).setImageResource(arg.getInt(KEY_IMAGE_RESOURCE))
      view.findViewById<TextView>(R.id.title).text = arg.getString(KEY_TITLE)
      view.findViewById<TextView>(R.id.subTitle).text = arg.getString(KEY_SUBTITLE)
      view.findViewById<TextView>(R.id.bottomText).text = arg.getString(KEY_BOTTOM_TEXT)
    }
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    disposables = CompositeDisposable()

    // Exit
    view.findViewById<ImageView>(R.id.exit).clicks()
        .subscribe { OnboardingCoordinator.exit() }
        .disposeWith(disposables)
  }

  override fun onDestroy() {
    disposables.clear()
    super.onDestroy()
  }
}
