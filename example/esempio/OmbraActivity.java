package esempio;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's back key as Android's Activity.onBackPressed does it: it first goes back on the
 * activity's fragment back stack, and only finishes the activity when that is empty (Robolectric's
 * own shadow only finishes it). Named in src/test/resources/robolectric.properties.
 */
@Implements(Activity.class)
public class OmbraActivity extends ShadowActivity {

	@Implementation
	@Override
	protected void onBackPressed() {
		FragmentManager frammenti = realActivity.getFragmentManager();
		if (!frammenti.isStateSaved() && frammenti.popBackStackImmediate()) {
			return;
		}
		super.onBackPressed();
	}
}
