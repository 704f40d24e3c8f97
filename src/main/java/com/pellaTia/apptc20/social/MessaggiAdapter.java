/*
 * Backs a chat list with one row per message exchanged with a single contact, reading message ids
 * and message fields from a GestoreMessaggi instance. The constructor registers the adapter as
 * that instance's listener and loads the ordered id list. When onNovitaMessaggi fires, the list is
 * reloaded and notifyDataSetChanged runs, which also calls notificaLettura for the contact.
 * getView draws each message as a tinted bubble, right-aligned when its sent flag is "1", with a
 * time label and a date header whenever the day differs from the row above.
 */
package com.pellaTia.apptc20.social;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessaggiAdapter extends BaseAdapter implements GestoreMessaggi.NovitaMessaggiListener{

	private GestoreMessaggi gm;
	private String interlocutore;
	
	@SuppressWarnings("rawtypes")
	private ArrayList idOrdinati;

	/**
	 * verdino comes from the SFONDO colour and verdone from the PRINCIPALE colour; sent and
	 * received bubbles swap which one tints the bubble and which one colours the text.
	 */
	private int verdino;
	private int verdone;
	private SharedPreferences prefs;
	private String idEvento;
	
	Context context;
	@SuppressWarnings("unchecked")
	public MessaggiAdapter(Context context, String interlocutore) {
		super();
		this.gm = GestoreMessaggi.getNewInstance(context);
		gm.setMListener(this);

		this.context = context;
		this.interlocutore = interlocutore;
		idOrdinati = gm.getIdOrdinati(interlocutore);
		
		
		prefs = this.context.getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		// Three-step fallback: the key for the current event (for example "...SFONDO12" when
		// ID_EVENTO is "12"), then the appMULTI key, then the platform light background colour.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO"+idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						context.getResources().getColor(android.R.color.background_light)));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE"+idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						context.getResources().getColor(android.R.color.background_light)));
	}

	@Override
	public int getCount() {
		return idOrdinati != null ? idOrdinati.size() : 0;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getItem(int position) {
		// Each message is a list of strings: index 0 is HTML text, 1 is the sent flag, 2 is the
		// delivery status, 3 is the timestamp.
		return idOrdinati != null ? gm.getMessaggio(interlocutore, (String) idOrdinati.get(position)) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable after the id list is reloaded.
		return position;
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(position>230)
			Log.i("ADAPTER MESSAGGI", "posizione = "+position);
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vi = convertView;
		// A recycled row keeps the colours and visibilities of the message it showed before, which
		// is why the code below sets them again for each message.
		if (convertView == null)
			vi = li.inflate(R.layout.chat_msg_list_item, parent, false);

		TextView inviato = (TextView) vi.findViewById(R.id.msg_inviato);
		TextView ricevuto = (TextView) vi.findViewById(R.id.msg_ricevuto);
		TextView letto = (TextView) vi.findViewById(R.id.msg_letto);
		TextView orario = (TextView) vi.findViewById(R.id.msg_orario);
		
		ArrayList<String> msgAtPosition = (ArrayList<String>) getItem(position);
		if(msgAtPosition != null){
			String fInviato = msgAtPosition.get(1);
			
			// The pattern must match the stored timestamp in field 3. On a mismatch the
			// ParseException skips the time label and the header, but the text and bubble below
			// are still set.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			final String data = msgAtPosition.get(3);
			Date thisDate = new Date();
			Date precDate = new Date();
			try {
				thisDate = dateFormat.parse(data);
				
				// Both formats follow the device locale. Days are compared as formatted strings,
				// so two timestamps on the same calendar day give equal strings.
				DateFormat df = android.text.format.DateFormat
						.getMediumDateFormat(context.getApplicationContext());
				DateFormat oraFormat = android.text.format.DateFormat
						.getTimeFormat(context.getApplicationContext());
				String thisDateString = df.format(thisDate);
				String oraInvio = oraFormat.format(thisDate);
				
				orario.setText(Html.fromHtml(oraInvio).toString());
				orario.setVisibility(View.VISIBLE);
				
				// The header appears only where the day changes. For example, a message at 23:59
				// followed by one at 00:01 the next day gets a header on the second row.
				if(position != 0){
					// The previous row's timestamp is parsed again here, and getItem(position-1)
					// is assumed to return a list.
					String dataPrec = ((ArrayList<String>) getItem(position-1)).get(3);
					precDate = dateFormat.parse(dataPrec);
					String precDateString = df.format(precDate);
					if(!thisDateString.equals(precDateString)){
						View vh = vi.findViewById(R.id.msg_header);
						if(vh!=null)
							vh.setVisibility(View.VISIBLE);
						((TextView) vh).setText(
								Html.fromHtml(thisDateString).toString());
					} else{
						View v = vi.findViewById(R.id.msg_header);
						if(v!=null)
							v.setVisibility(View.GONE);
					}
				}
				else{
					// The first row always shows its date header.
					View vh = vi.findViewById(R.id.msg_header);
					if(vh!=null){
						vh.setVisibility(View.VISIBLE);
						((TextView) vh).setText(
								Html.fromHtml(thisDateString).toString());
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
					
			TextView msg_tv = (TextView) vi.findViewById(R.id.chat_msg);
			msg_tv.setText(Html.fromHtml(msgAtPosition.get(0)));
			
			LinearLayout ll = (LinearLayout) vi.findViewById(R.id.msg_linear_layout);
			LinearLayout layout_container = (LinearLayout) vi.findViewById(R.id.linear_msg_container);
			LinearLayout.LayoutParams relativeParams = 
					(LinearLayout.LayoutParams)ll.getLayoutParams();
			

			if(fInviato.equals("1")){//da me
				// A 200px left margin and right gravity push sent bubbles to the right side.
				relativeParams.setMargins(200, 5, 0, 0);
				layout_container.setGravity(Gravity.RIGHT);
				
				Drawable bubbleSent = context.getResources().getDrawable(
						R.drawable.bubble_green);
				bubbleSent.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
				ll.setBackgroundDrawable(bubbleSent);

				String stato = msgAtPosition.get(2);

				msg_tv.setTextColor(verdino);
				orario.setTextColor(verdino);
				inviato.setTextColor(verdino);
				ricevuto.setTextColor(verdino);
				letto.setTextColor(verdino);
				// Status "L" shows all three ticks, "R" shows inviato and ricevuto, and any other
				// value shows only inviato. INVISIBLE keeps the hidden ticks' space, so the bubble
				// width stays the same.
				if (stato.equals("L")){
					inviato.setVisibility(View.VISIBLE);
					ricevuto.setVisibility(View.VISIBLE);
					letto.setVisibility(View.VISIBLE);
				}
				else if (stato.equals("R")){
					inviato.setVisibility(View.VISIBLE);
					ricevuto.setVisibility(View.VISIBLE);
					letto.setVisibility(View.INVISIBLE);
				} else {
					inviato.setVisibility(View.VISIBLE);
					ricevuto.setVisibility(View.INVISIBLE);
					letto.setVisibility(View.INVISIBLE);
				}
			} else {//dall'interlocutore
				// Set the margin for the right side
				relativeParams.setMargins(0, 0, 200, 5);
				layout_container.setGravity(Gravity.LEFT);
				Drawable bubbleSent = context.getResources().getDrawable(R.drawable.bubble_yellow);
				bubbleSent.setColorFilter(verdino, PorterDuff.Mode.SRC_IN);
				ll.setBackgroundDrawable(bubbleSent);
				
				 

				String s = msgAtPosition.get(2);

				msg_tv.setTextColor(verdone);
				orario.setTextColor(verdone);
				// Received messages drop the ticks with GONE, so they take no space.
				inviato.setVisibility(View.GONE);
				ricevuto.setVisibility(View.GONE);
				letto.setVisibility(View.GONE);
				orario.setVisibility(View.VISIBLE);
			}
				
			// Setting the params again applies the margins changed above.
			ll.setLayoutParams(relativeParams);
		}
		return vi;
	}
	public String getInterlocutore() {
		return interlocutore;
	}

	/**
	 * This does not reload idOrdinati; the new contact takes effect at the next onNovitaMessaggi.
	 */
	public void setInterlocutore(String interlocutore) {
		this.interlocutore = interlocutore;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onNovitaMessaggi() {
		// Reloads the ordered ids for the current contact before the list redraws.
		idOrdinati = gm.getIdOrdinati(interlocutore);
		Log.i("NOVITA MESSAGGI", Integer.toString(idOrdinati.size()));
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Log.i("notif", this.interlocutore);
		gm.notificaLettura(interlocutore);
	}
	
	public GestoreMessaggi getGestoreMessaggi(){
		return gm;
	}
}
