// Stand-in for support-v13's FragmentStatePagerAdapter (not served by any registry): pages are android.app.Fragments kept per position.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	private FragmentTransaction mTransazione;
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private Fragment mPrimario;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position < mFragments.size() && mFragments.get(position) != null) {
			return mFragments.get(position);
		}
		Fragment fragment = getItem(position);
		fragment.setMenuVisibility(false);
		while (mFragments.size() <= position) {
			mFragments.add(null);
		}
		mFragments.set(position, fragment);
		transazione().add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (position < mFragments.size() && mFragments.get(position) == fragment) {
			mFragments.set(position, null);
		}
		if (fragment == mPrimario) {
			mPrimario = null;
		}
		// The support library saves the fragment's instance state here and hands it back when the
		// page is built again; this stub keeps none, so a recreated page starts fresh from
		// getItem.
		transazione().remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mPrimario) {
			if (mPrimario != null) {
				mPrimario.setMenuVisibility(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
			}
			mPrimario = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mTransazione != null) {
			mTransazione.commitAllowingStateLoss();
			mTransazione = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	private FragmentTransaction transazione() {
		if (mTransazione == null) {
			mTransazione = mFragmentManager.beginTransaction();
		}
		return mTransazione;
	}
}
