/*
 * Shows the fixed intro page of onboarding straight from its layout. Its only behaviour is sending
 * taps on the exit icon to OnboardingCoordinator.exit(). That click subscription is held in a
 * CompositeDisposable that is replaced whenever the view is created and cleared when the fragment
 * is destroyed.
 */
package co.sytario.work.app.views.onboarding.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import co.sytario.work.app.R
import co.sytario.work.app.views.onboarding.OnboardingCoordinator
import com.coreyhorn.mvpiframework.disposeWith
import com.jakewharton.rxbinding2.view.clicks
import io.reactivex.disposables.CompositeDisposable

class OnboardingIntroFragment : Fragment() {

  private var disposables: CompositeDisposable = CompositeDisposable()

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? =
      inflater.inflate(R.layout.fragment_onboarding_intro, container, false)

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // A new container per view creation keeps this view's subscription apart from any earlier
    // view's.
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
