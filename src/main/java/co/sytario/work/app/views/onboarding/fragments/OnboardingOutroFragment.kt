/*
 * Shows the last onboarding page and turns its three controls into coordinator calls: the exit
 * icon exits, the FAQ text requests the FAQ, and the get-started button applies. Each click stream
 * is subscribed when the view is created. All three go into one CompositeDisposable, which is
 * cleared in a single step when the fragment is destroyed.
 */
package co.sytario.work.app.views.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.sytario.work.app.R
import co.sytario.work.app.views.onboarding.OnboardingCoordinator
import com.coreyhorn.mvpiframework.disposeWith
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.disposables.CompositeDisposable

class OnboardingOutroFragment : Fragment() {

  private var disposables: CompositeDisposable = CompositeDisposable()

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? =
      inflater.inflate(R.layout.fragment_onboarding_outro, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    disposables = CompositeDisposable()

    // Exit
    view.findViewById<ImageView>(R.id.exit).clicks()
        .subscribe { OnboardingCoordinator.exit() }
        .disposeWith(disposables)

    // FAQ
    view.findViewById<TextView>(R.id.faq).clicks()
        .subscribe { OnboardingCoordinator.requestFAQ() }
        .disposeWith(disposables)

    // Apply
    view.findViewById<Button>(R.id.getStarted).clicks()
        .subscribe { OnboardingCoordinator.apply() }
        .disposeWith(disposables)
  }

  override fun onDestroy() {
    disposables.clear()
    super.onDestroy()
  }
}
