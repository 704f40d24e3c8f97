package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.adapter.EspositoriAdapter;
import com.pellaTia.apptc20.commons.R;

import java.util.HashMap;

/**
 * Lista degli espositori di una categoria (argomento "idCat"), aperta dalla lista delle
 * categorie di EspositoriListaFragment con il suo parser.
 */
public class EspositoriIntermedioFragment extends SectionFragment {

	@Override
	public void onResume() {
		super.onResume();

		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		map.put(R.id.espositori_list_item_text, "_TITOLO");
		map.put(R.id.espositori_info, "_PADIGLIONE");

		EspositoriAdapter adapter = new EspositoriAdapter(getActivity(),
				R.layout.espositori_list_item, map, this.domParser);
		adapter.setSorting(new String[]{"_TITOLO"});
		adapter.setFilter("_ID_CATEGORIA",
				Long.toString(this.getArguments().getLong("idCat")));
		adapter.filter();
		adapter.sort();

		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		EspositoriAdapter adapter = (EspositoriAdapter) getListAdapter();
		if (adapter != null) {
			EspositoriListaFragment.FragAndExtras fe = EspositoriListaFragment
					.preparaAperturaEspositore(position, adapter, null, getActivity());
			// null: the exhibitor's link was opened outside the app
			if (fe != null) {
				Bundle extras = fe.getExtras();
				Fragment new_frag = fe.getFrag();
				extras.putInt("altezza", this.getArguments().getInt("altezza"));
				new_frag.setArguments(extras);
				mCallback.onFragmentItemSelected(new_frag, getId());
			}
		}
	}
}
