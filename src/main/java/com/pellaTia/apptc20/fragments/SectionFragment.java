/*
 * Abstract base for list screens. onAttach requires the host activity to implement
 * OnRowSelectedListener. onCreateView inflates a list layout wrapped in a SwipeRefreshLayout,
 * which stays disabled unless a subclass overrides getRefreshingEnabled and handles
 * refreshContent. The list gets single-choice mode and a custom selector. A title set through
 * setTitoloActionBar is applied to the action bar on every resume. A WauXMLDomParser field is kept
 * for subclasses.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

@SuppressLint("InflateParams")
public abstract class SectionFragment extends ListFragment {

	/**
	 * Set in onAttach; subclasses hand new fragments to the host through it.
	 */
	protected OnRowSelectedListener mCallback;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Stays null unless setTitoloActionBar is called, and then onResume leaves the action bar
	 * title alone.
	 */
	private String titoloActionBar;

	private SharedPreferences prefs;
	private int verdone;
	private String idEvento;
	protected WauXMLDomParser domParser; 

	public SectionFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		//verifico che l'activity contenitore ha implementato onFragmentItemSelected
		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + 
					" must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Declares that this fragment adds items to the options menu.
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

	public void setTitoloActionBar(String titolo){
		titoloActionBar = titolo;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sectionlist_layout, null);

		mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);

		//impostiamo i colori da mostrare durante il refreshing
		mSwipeRefreshLayout.setColorScheme(R.color.grigino, 
				R.color.grigione, 
				android.R.color.background_dark, 
				R.color.grigione);
		// Disabled by default, because the base getRefreshingEnabled returns false.
		mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());

		Log.d("SECTION_FRAGMENT", "settato swipe");

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			public void onRefresh(){
				refreshContent();
				Log.d("SECTION_FRAGMENT", "on refresh");
			}
		});


		return view;
	}

	/**
	 * Subclasses return true to allow pull-to-refresh.
	 */
	protected boolean getRefreshingEnabled() {
		return false;
	}
	
	/**
	 * Overrides must end the refreshing state themselves, or call this, or the indicator keeps
	 * spinning.
	 */
	protected void refreshContent(){
		mSwipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Marks the tapped row as selected, so the selector drawable highlights it in
		// single-choice mode.
		v.setSelected(true);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {


		super.onViewCreated(view, savedInstanceState);


		// Runs after super.onViewCreated, so the list from onCreateView is available to
		// getListView.
		getListView().setSelector(getResources().getDrawable(R.drawable.list_selector));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		Log.i("SECTION_FRAGMENT", "onViewCreated");


	}



	@Override
	public void onResume() {
		// The title may contain HTML, so it is decoded before display.
		if(titoloActionBar!=null)
			getActivity().getActionBar().setTitle(Html.fromHtml(titoloActionBar));
		super.onResume();
	}

	public WauXMLDomParser getDomParser() {
		return domParser;
	}

	public void setDomParser(WauXMLDomParser domParser) {
		this.domParser = domParser;
	}


}
