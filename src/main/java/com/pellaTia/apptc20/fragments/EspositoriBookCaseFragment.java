package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.fragments.fotoManager.PhotoGalleryActivity;

import customViews.BookCaseView;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Le schede di un espositore come libri sugli scaffali di BookCaseView: una scheda apre il suo
 * dettaglio o, con setVediFoto(true), la galleria delle sue foto.
 */
public class EspositoriBookCaseFragment extends Fragment {

	private NodeList schedeList;
	private boolean vediFoto = false;
	private OnRowSelectedListener mCallback;

	public void setSchedeList(NodeList schedeList) {
		this.schedeList = schedeList;
	}

	public void setVediFoto(boolean vediFoto) {
		this.vediFoto = vediFoto;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (OnRowSelectedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Schede also holds whitespace text nodes: only the elements are cards.
		final ArrayList<Node> schede = new ArrayList<Node>();
		for (int i = 0; i < schedeList.getLength(); i++) {
			if (schedeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				schede.add(schedeList.item(i));
			}
		}
		final int lato = (int) (180 * getResources().getDisplayMetrics().density);
		BookCaseView libreria = new BookCaseView(getActivity(), null);
		libreria.setNumColumns(BookCaseView.AUTO_FIT);
		libreria.setColumnWidth(lato * 2 / 3);
		libreria.setAdapter(new ArrayAdapter<Node>(getActivity(), 0, schede) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView libro = new TextView(getContext());
				libro.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lato));
				libro.setGravity(Gravity.CENTER);
				libro.setText(Html.fromHtml(valore(getItem(position), "_TITOLO")));
				return libro;
			}
		});
		libreria.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Node scheda = schede.get(position);
				if (vediFoto) {
					Intent intent = new Intent(getActivity(), PhotoGalleryActivity.class);
					intent.putExtra("idRoll", valore(scheda, "_ID_SCHEDA"));
					intent.putExtra("tipo", "E");
					startActivity(intent);
				} else {
					EspositoreDettaglioFragment frag = new EspositoreDettaglioFragment();
					frag.setSchedaNode(scheda);
					mCallback.onFragmentItemSelected(frag, getId());
				}
			}
		});
		return libreria;
	}

	private static String valore(Node scheda, String campo) {
		NodeList figli = scheda.getChildNodes();
		for (int i = 0; i < figli.getLength(); i++) {
			if (campo.equals(figli.item(i).getNodeName())) {
				return figli.item(i).getTextContent();
			}
		}
		return "";
	}
}
