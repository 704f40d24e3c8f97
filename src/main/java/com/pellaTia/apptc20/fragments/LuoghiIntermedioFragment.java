/*
 * Lists the places of one category, chosen by the category id in the arguments and sorted by
 * title; a tap opens the map fragment for that place. The adapter is built again on every resume,
 * filtered first and then sorted. The click handler clears that filter, so the map receives the
 * tapped place's index among all places.
 */
package com.pellaTia.apptc20.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pellaTia.apptc20.adapter.LuoghiAdapter;
import com.pellaTia.apptc20.commons.R;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class LuoghiIntermedioFragment extends SectionFragment {

	@Override
	public void onResume() {
		super.onResume();

		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		LuoghiAdapter adapter = null;
		HashMap<String, Node> luoghi = new HashMap<String, Node>();
		HashMap<Integer, String> map = new HashMap<Integer, String>();

		map.put(R.id.titolo_sessione, "_TITOLO");

		String[] orderby = new String[]{"_TITOLO"};
		try {
			// Filters on _V_ID_CATEGORIA_LUOGO using the idCat long from the arguments turned into
			// text, then sorts by _TITOLO.
			adapter = new LuoghiAdapter(getActivity(), map, this.domParser);
			((LuoghiAdapter) adapter).setSorting(orderby);

			((LuoghiAdapter) adapter).setFilter("_V_ID_CATEGORIA_LUOGO",
					Long.toString(this.getArguments().getLong("idCat")));
			((LuoghiAdapter) adapter).filter();
			((LuoghiAdapter) adapter).sort();

			// Set only if building the adapter succeeds; on a parse error the list keeps whatever
			// adapter it had before.
			setListAdapter(adapter);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		LuoghiAdapter adapter = (LuoghiAdapter) getListAdapter();
		if (adapter != null) {
			Bundle args = new Bundle();

			SharedPreferences prefs = getActivity().getSharedPreferences(
					"com.pellaTia.apptc20",
					Context.MODE_PRIVATE);
			String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");

			// The map shows the venue too, whatever its category: the tapped place is found again
			// among all the places, in the same order.
			Node scelto = (Node) adapter.getItem(position);
			// After this, the adapter lists all places by title; it is not filtered again, and the
			// next onResume builds a fresh one.
			adapter.getParser().setFilteredItems(null);
			// Example: with places A, B, C and D sorted by title and only B and D in this
			// category, tapping D at filtered position 1 moves the position forward until the full
			// list's item 3 is D. The search can start at the old position because the filtered
			// list keeps the full list's order.
			adapter.sort();
			while (adapter.getItem(position) != scelto) position++;

			// Cerco il fragment indicato
			Fragment new_frag = LuoghiListaFragment.preparaMappaFrag(position, adapter, args, idEvento);

			// args goes to preparaMappaFrag together with the full-list index, and is then
			// attached to the fragment it returns.
			new_frag.setArguments(args);
			mCallback.onFragmentItemSelected(new_frag, getId());
		}

	}
}
