package esempio;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's back key as Android's Activity.onBackPressed does it, where Robolectric's own shadow
 * only finishes the activity: an expanded action view collapses, else the last fragment
 * transaction put on the back stack is undone, else the activity finishes. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(Activity.class)
public class OmbraAttivita extends ShadowActivity {

	@Implementation
	@Override
	protected void onBackPressed() {
		if (realActivity.getActionBar() != null && realActivity.getActionBar().collapseActionView()) {
			return;
		}
		FragmentManager frammenti = realActivity.getFragmentManager();
		if (!frammenti.isStateSaved() && frammenti.popBackStackImmediate()) {
			return;
		}
		realActivity.finish();
	}
}
