package esempio;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's back key as Android has it: Activity.onBackPressed first collapses an expanded
 * action view, else takes back the last fragment transaction of the back stack, and closes the
 * activity only when there is none.
 * Robolectric's ShadowActivity only closes it. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class OmbraActivity extends ShadowActivity {

	@RealObject
	private Activity attivita;

	@Implementation
	@Override
	protected void onBackPressed() {
		// collapseActionView is true only when an action view was expanded; the back key then does
		// nothing more.
		if (attivita.getActionBar() != null && attivita.getActionBar().collapseActionView()) {
			return;
		}
		FragmentManager frammenti = attivita.getFragmentManager();
		// A pop after the state was saved would throw, so then the activity just closes.
		if (!frammenti.isStateSaved() && frammenti.popBackStackImmediate()) {
			return;
		}
		super.onBackPressed();
	}
}
