/*
 * A list fragment showing the chat with one contact. Its arguments supply the contact id, display
 * name and the availability of both sides, and onCreate installs a MessaggiAdapter for that
 * contact. Sending is possible only while both sides are available; gestioneCasellaInvio updates
 * these flags and replaces the input text with a notice when either side is unavailable. onResume
 * and onPause attach and detach the adapter as the GestoreMessaggi listener. The options menu adds
 * a hashtag link and a help item, both driven by preferences.
 */
package com.pellaTia.apptc20.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.fragments.SectionFragment;

public class MessaggiFragment extends SectionFragment {

	private MessaggiAdapter adapter;
	private String interlocutore, interNome;

	/**
	 * These flags hold the availability of the contact and of the local user; both must be true
	 * before a message can be sent.
	 */
	private boolean interDisp = false;
	private boolean ioDisp = false;
	/**
	 * Even when the HAHELP preference is set, the help item stays hidden until setMostraHelp(true)
	 * is called.
	 */
	private Boolean mostraHelp = false;;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.social_messaggi_layout, null);

		final EditText msg = (EditText) view.findViewById(R.id.ins_msg);
		final ImageButton btn = (ImageButton) view.findViewById(R.id.send_btn);

		// The views are passed directly because getView() is still null inside onCreateView. The
		// null contact flag keeps interDisp as read from the arguments.
		gestioneCasellaInvio(msg, btn, ioDisp, null);

		btn.setClickable(interDisp && ioDisp);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This check is repeated at click time because gestioneCasellaInvio can change the
				// flags after the view is built.
				if (interDisp && ioDisp) {
					String testo = msg.getText().toString();
					((MessaggiAdapter) getListAdapter())
							.getGestoreMessaggi().addMsg(interlocutore, testo,
									((MessaggiAdapter) getListAdapter()));
					msg.clearFocus();
					msg.setText("");
					// The keyboard is hidden only after a send, once the input has been cleared.
					InputMethodManager inputManager = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					inputManager.hideSoftInputFromWindow(
							msg.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setDivider(null);
		getListView().setSelector(
				android.R.color.transparent);
		// Resumes the manager and calls notificaLettura for this contact each time the view is
		// created.
		GestoreMessaggi.getNewInstance(getActivity()).resume();
		GestoreMessaggi.getNewInstance(getActivity()).notificaLettura(
				interlocutore);
	}

	/**
	 * A null interDisp2 keeps the current contact flag. Null views are looked up in the fragment
	 * view, so that view must already exist. When both sides are unavailable, the tu_non_disp text
	 * is written last and wins. The button is only made clickable here, and only when both sides
	 * are available.
	 */
	public void gestioneCasellaInvio(EditText msg, ImageButton btn,
			Boolean dispMia, Boolean interDisp2) {
		ioDisp = dispMia;
		if (interDisp2 != null)
			interDisp = interDisp2;

		if (msg == null)
			msg = (EditText) getView().findViewById(R.id.ins_msg);
		if (btn == null)
			btn = (ImageButton) getView().findViewById(R.id.send_btn);

		if (msg != null) {
			msg.setFocusableInTouchMode(interDisp && dispMia);
			msg.setFocusable(interDisp && dispMia);
			if (!interDisp)
				msg.setText(" "+Html.fromHtml(interNome).toString()+" "+getResources().getString(
								R.string.dest_non_disp));
			if (!dispMia)
				msg.setText(getResources().getString(R.string.tu_non_disp));
			if (dispMia && interDisp) {
				msg.setText("");
				btn.setClickable(interDisp && ioDisp);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// The arguments must be non-null; missing boolean keys read as false.
		interlocutore = (String) args.get("interlocutore");
		interDisp = args.getBoolean("interDisp");
		interNome = args.getString("interNome");
		ioDisp = args.getBoolean("ioDisp");

		// The adapter is created here so it already exists when onResume registers it.
		adapter = new MessaggiAdapter(getActivity(), interlocutore);
		setListAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers the adapter again, because onPause removes it.
		GestoreMessaggi.getNewInstance(getActivity()).setMListener(adapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the listener on pause so message updates stop reaching this screen while it is not
		// shown; onResume adds it back.
		GestoreMessaggi.getNewInstance(getActivity()).removeMListener();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.actionbar_menu, menu);

		SharedPreferences prefs = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		final String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		// verdone uses the same fallback chain as the adapter and is used only to tint the help
		// icon.
		int verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));
		
		final String hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");

		MenuItem twitter = menu.findItem(R.id.btn_twitter);
		// The link item is shown only when a non-empty hashtag is stored for the current event.
		if (!"".equals(hashtag) && hashtag != null) {
			twitter.setVisible(true);
			twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://twitter.com/hashtag/" + hashtag));
					startActivity(intent);
					return false;
				}
			});
		} else
			twitter.setVisible(false);
		
		MenuItem help = menu.findItem(R.id.btn_help);
		Drawable dr = getResources().getDrawable(R.drawable.help);
		// mutate keeps the tint from reaching other users of the help drawable.
		dr = dr.mutate();
		dr.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
		help.setIcon(dr);
		if(mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)){
			help.setVisible(true);		
			help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
	
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					GestoreHelp.creaDialogHelp(idEvento, getActivity(), "CHAT", "2");
					return false;
				}
				
			});
		}
		else
			help.setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	public Boolean getMostraHelp() {
		return mostraHelp;
	}

	public void setMostraHelp(Boolean mostraHelp) {
		this.mostraHelp = mostraHelp;
	}
}
