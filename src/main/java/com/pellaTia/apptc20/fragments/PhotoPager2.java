/*
 * Shows a swipeable full-screen photo gallery. creaLista turns the XML nodes passed in through
 * setParser, together with the fragment arguments, into a list of absolute image URLs.
 * ImagesPagerAdapter builds one PhotoFragment2 for each URL, and the page listener keeps the
 * action bar title in the form "n R.string.di total". The share item downloads the photo on the
 * current page in the background, inserts it into MediaStore and sends it with ACTION_SEND.
 * setParser has to be called before onCreateView, because onViewCreated clears both parsers, and
 * onPause puts back the action bar title captured in onCreate.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Fragment per la visualizzazione delle foto a schermo intero
 * 
 * è gestito con un ViewPager per permettere lo swipe
 *
 */
public class PhotoPager2 extends BasicFragment {

	private ViewPager.OnPageChangeListener pageListener;

	/**
	 * Absolute image URLs, one per pager page. creaLista replaces this list, and the adapter, the
	 * title and the share task all read it.
	 */
	private ArrayList<String> urlList = new ArrayList<String>();

	private ImagesPagerAdapter imageAdapter;

	private ViewPager pager;

	/**
	 * Parser supplied by setParser. creaLista reads it and onViewCreated sets it back to null.
	 */
	private WauXMLDomParser tmpParser;

	private WauXMLDomParser finalParser;

	/**
	 * Page to show once the adapter is attached. It comes from the "position" argument when a
	 * "url" argument is present, and it is updated on every page selection.
	 */
	private int currentPage = 0;

	private SharedPreferences prefs;

	private String idEvento;

	/**
	 * Tint for the share icon, read from preferences keyed by the event id.
	 */
	private int verdone;

	/**
	 * Title the action bar showed before this fragment changed it; onPause restores it.
	 */
	private CharSequence actionbarTitle;

	public void setParser(WauXMLDomParser parser) {
		tmpParser = parser;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate and before onCreateView rewrites the title, so the earlier
		// screen's title can be put back later.
		actionbarTitle = getActivity().getActionBar().getTitle().toString();

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

		// The default is itself a lookup: if the event key is missing, the shared
		// PRINCIPALEappMULTI key is used, and if that is missing too, the platform light
		// background colour is used.
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.viewpage_fullscreen,
				container, false);
		pager = (ViewPager) rootView.findViewById(R.id.photo_container);
		// creaLista has to run before the title is set so that urlList.size() is the real count;
		// with 12 photos the title starts as "1 R.string.di 12".
		creaLista();
		ActionBar ab = getActivity().getActionBar();
		if (ab != null) {
			ab.setTitle("1 " + getResources().getString(R.string.di) + " "
					+ Integer.toString(urlList.size()));
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pageListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				ActionBar ab = getActivity().getActionBar();
				if (ab != null) {
					// position is zero-based, so page 0 is shown as 1 and the last of 12 pages as
					// 12.
					ab.setTitle(Integer.toString(position + 1) + " "
							+ getResources().getString(R.string.di) + " "
							+ Integer.toString(urlList.size()));
				}

				currentPage = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		};

		pager.setOnPageChangeListener(pageListener);
		// The adapter reads urlList when it is asked for each page, so the list has to be filled
		// before this point.
		imageAdapter = new ImagesPagerAdapter(getFragmentManager());
		pager.setAdapter(imageAdapter);
		pager.setCurrentItem(currentPage);

		// Both parsers are released once urlList holds plain strings. A later creaLista call with
		// no new setParser then builds from a null node list.
		finalParser = null;
		tmpParser = null;

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu_share, menu);
		prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);

		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG"
				+ idEvento, "");
		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		// If the per-event hashtag is empty, the Twitter item stays hidden.
		if (!"".equals(hashtag) && hashtag != null) {
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/hashtag/" + hashtag));
					startActivity(browserIntent);
					// Returning false leaves the click unconsumed, so normal menu handling still
					// runs.
					return false;
				}
			});
		} else {
			twitter.setVisible(false);
		}

		MenuItem shareItem = menu.findItem(R.id.menu_item_share);
		Drawable drShare = getResources().getDrawable(R.drawable.share);

		// MULTIPLY combines the share icon's pixels with the event colour, tinting the icon
		// without changing its shape.
		drShare.setColorFilter(verdone, PorterDuff.Mode.MULTIPLY);
		shareItem.setIcon(drShare);

		shareItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						onShareClick();
						return false;
					}
				});

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Hides the sponsor banner and the drawer; onPause shows them again. The cast throws
	 * ClassCastException if the host activity does not implement BannerActivity.
	 */
	public void hideBanner() {
		((BannerActivity) getActivity()).setSponsorVisibility(View.GONE);
		((BannerActivity) getActivity()).setDrawerVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		// This undoes hideBanner. If the host activity is not a BannerActivity, the cast throws
		// and the case is only logged.
		try {
			((BannerActivity) getActivity()).setSponsorVisibility(View.VISIBLE);
			((BannerActivity) getActivity()).setDrawerVisibility(View.VISIBLE);
		} catch (ClassCastException e) {
			Log.i("PHOTO FRAGMENT", "l'activity non ha banner");
		}
		getActivity().getActionBar().show();
		getActivity().getActionBar().setTitle(actionbarTitle);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the target fragment's menu items while the pager is visible; onDestroyView shows
		// them again.
		if (getTargetFragment() != null)
			getTargetFragment().setMenuVisibility(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// File.delete removes the images directory only when it is empty; otherwise the call has
		// no effect.
		File imagesPath = new File(getActivity().getFilesDir(), "images");
		imagesPath.delete();

		if (getTargetFragment() != null)
			getTargetFragment().setMenuVisibility(true);
	}

	/**
	 * FragmentStatePagerAdapter keeps only nearby pages alive and saves the state of the others,
	 * which keeps memory bounded for long galleries.
	 */
	private class ImagesPagerAdapter extends FragmentStatePagerAdapter {
		public ImagesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			// A new PhotoFragment2 is created each time the adapter asks for a page; it receives
			// the URL for that index.
			PhotoFragment2 fragment = new PhotoFragment2(urlList.get(index));
			return fragment;
		}

		@Override
		public int getCount() {
			return urlList.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// -1 equals POSITION_UNCHANGED, so pages keep their place. A PhotoFragment2 whose URL
			// is null returns POSITION_NONE instead, which makes notifyDataSetChanged drop that
			// page.
			int retval = -1;
			if (object instanceof PhotoFragment2) {
				PhotoFragment2 frag = (PhotoFragment2) object;
				if (frag.getUrl() == null) {
					retval = POSITION_NONE;
				}
			}
			return retval;
		}

	}

	/**
	 * Works in two modes. With no "url" argument it reads the ElencoFoto children of the item at
	 * the "rollSelected" index. With a "url" argument it takes all items and opens at the
	 * "position" argument.
	 */
	private void creaLista() {
		NodeList nodelist = null;
		Bundle args = getArguments();
		// The value of "url" is not used here; only whether it is null chooses the mode.
		String url = args.getString("url");
		String tag = "Src";
		if (url == null) {

			if (tmpParser != null) {
				Node item = tmpParser.getItem(tmpParser.getItemIdByIndex(args
						.getInt("rollSelected")));
				nodelist = tmpParser.getChilds(item, "ElencoFoto");

			}
		} else {
			// This branch reads tmpParser only when setParser has supplied one; otherwise the list
			// built earlier, if any, is kept.
			if (tmpParser != null)
				nodelist = tmpParser.getItems();
			tag = "Src";
			currentPage = args.getInt("position");

		}
		try {
			// If the parser constructor or the lookup throws, the exception goes to
			// handleException and urlList keeps its previous contents.
			finalParser = new WauXMLDomParser(nodelist, null, null, null);
			urlList = finalParser.getAllChildsWithNameTagValue("item", tag);

			for (int i = 0; i < urlList.size(); i++) {
				// Html.fromHtml decodes entities such as &amp; in the stored Src text. A value
				// that does not start with "http", such as "foto/1.jpg", gets R.string.indirizzo
				// put in front of it.
				String addItem = Html.fromHtml(urlList.get(i)).toString();
				if (!addItem.startsWith("http")) {
					addItem = getActivity().getResources().getString(
							R.string.indirizzo)
							+ addItem;
				}
				urlList.set(i, addItem);
			}
		} catch (Exception e) {
			ContainerActivity.handleException(e);
		}

	}

	/**
	 * getShareIntent returns nothing; it only starts the download-and-share task.
	 */
	private void onShareClick() {
		getShareIntent();
	}

	/**
	 * per condividere le foto
	 */
	public void getShareIntent() {

		// With no photos the menu item does nothing.
		if (urlList.size() > 0) {
			try {
				final Activity activity = getActivity();
				AsyncTask<Object, Object, Bitmap> task = new AsyncTask<Object, Object, Bitmap>() {

					@Override
					protected Bitmap doInBackground(Object... params) {
						// The bitmap is fetched off the UI thread for whichever page is current
						// when the task runs.
						Bitmap bmp = PhotoFragment2
								.getBitmapFromURL(urlList.get(pager
										.getCurrentItem()));
						return bmp;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						// A null bitmap or a fragment detached during the download ends the task
						// without sharing anything.
						if (result != null && getActivity() != null) {
							File sdCard = Environment
									.getExternalStorageDirectory();
							if (sdCard != null) {
								File dir = new File(sdCard, "DCIM/Camera");
								if (!dir.exists()) {
									dir.mkdirs();
								}
							}

							// The bitmap is stored in MediaStore so other apps can receive it
							// through a content URI; nothing is shared when the insert returns
							// null.
							String savedURL = MediaStore.Images.Media
									.insertImage(getActivity()
											.getContentResolver(), result,
											"Image Description", null);
							if (savedURL == null) {
								return;
							}
							Uri uri = Uri.parse(savedURL);

							Intent sharingIntent = new Intent(
									Intent.ACTION_SEND);
							// Lets the receiving app read the MediaStore URI without holding
							// storage permission itself.
							sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							sharingIntent.setDataAndType(uri,
									activity.getContentResolver().getType(uri));
							sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
							if (sharingIntent != null) {
								startActivity(sharingIntent);
								// Once the share target is launched, the back press closes the
								// gallery.
								getActivity().onBackPressed();
							}
						}
					}

				};
				task.execute();

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
