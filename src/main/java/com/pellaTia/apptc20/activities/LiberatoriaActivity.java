/*
 * Builds a consent screen from intent extras: one main release text and a list of optional uses,
 * each shown as HTML text above an accept/decline radio pair. Colours come from shared preferences
 * keyed by the stored event id. Every radio selection rechecks whether each group has a choice and
 * the main accept button is checked, and only then makes the send button clickable. Sending
 * appends the comma-joined ids of accepted uses to the "aggiunta" extra of the launching intent
 * and returns that intent with RESULT_OK.
 */
package com.pellaTia.apptc20.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LiberatoriaActivity extends Activity 
{
	/**
	 * Accept button of the main release; it must be checked before sending is enabled, and while
	 * it stays null sending is never enabled.
	 */
	private RadioButton liberatoriaAccettata;
	/**
	 * Accept buttons of the optional uses, each tagged with its element id; read when sending.
	 */
	private ArrayList<RadioButton> bottoniAccetto;
	/**
	 * Every radio group, the main release's included; a group with no selection keeps the send
	 * button disabled.
	 */
	private ArrayList<RadioGroup> bottoniUsi;
	private Button invioBtn;
	private SharedPreferences prefs;
	private String idEvento;
	private String email;
	/**
	 * verdino is the background of the action bar and send button; verdone colours the enabled
	 * button text and checked radio tint.
	 */
	private int verdino,verdone;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		email = prefs.getString(getString(R.string.username_salvato) + idEvento, "");
		// The event-specific key is tried first, then the app-wide key, then the resource colour;
		// the same order applies to verdone below.
		verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento, prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",getResources().getColor(R.color.bianco)));
		verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento, prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",getResources().getColor(R.color.neretto)));
		// Both lists must exist before createElementLiberatoria runs, since it adds to them.
		bottoniUsi = new ArrayList<RadioGroup>();
		bottoniAccetto = new ArrayList<RadioButton>();
		setContentView(R.layout.liberatoria_scroll_layout);
		ActionBar actionbar = getActionBar();
	  	if (actionbar != null)
	  	{
	  		actionbar.setDisplayHomeAsUpEnabled(true);
	  		actionbar.setTitle("");
	  		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)	
	  		{
	  			actionbar.setHomeAsUpIndicator(R.drawable.back_pieno);
	  		}
	  		ColorDrawable color1 = new ColorDrawable(verdino);
	  		actionbar.setBackgroundDrawable(color1);
		}
		Intent liberatoriaIntent = getIntent();
		// Unchecked casts: the extras must have been put as a serialized HashMap and an ArrayList
		// of HashMaps.
		HashMap<String,String> liberatoria = (HashMap<String,String>)liberatoriaIntent.getSerializableExtra("liberatoria");
		ArrayList<HashMap<String,String>> usi = (ArrayList<HashMap<String,String>>)liberatoriaIntent.getSerializableExtra("usi");
		String nome = liberatoriaIntent.getStringExtra("nome");
		String cognome = liberatoriaIntent.getStringExtra("cognome");
		String mail  = liberatoriaIntent.getStringExtra("mail");
		String password  = liberatoriaIntent.getStringExtra("password");
		//Componenti della view
	  	LinearLayout container = (LinearLayout)findViewById(R.id.liberatoriaContainer);
	  	if(liberatoria != null)
	  	{
		  	String id = liberatoria.get("Id");
		  	String contenuto = liberatoria.get("Contenuto");
		  	String accetto = liberatoria.get("TestoAccetto");
		  	String nonAccetto = liberatoria.get("TestoNonAccetto");
		  	// The main release is built with isLiberatoria true, so its accept button becomes
		  	// liberatoriaAccettata.
		  	LinearLayout l = createElementLiberatoria(contenuto,accetto,nonAccetto,true,id);
		  	container.addView(l);
	  	}
	  	if(usi != null)
		{
		  	for(HashMap<String,String> mappa : usi) 
		  	{
			  	String id = mappa.get("Id");
			  	String contenuto = mappa.get("Contenuto");
			  	String accetto = mappa.get("TestoAccetto");
			  	String nonAccetto = mappa.get("TestoNonAccetto");
			  	LinearLayout l = createElementLiberatoria(contenuto,accetto,nonAccetto,false,id);
			  	container.addView(l);
			}
		}
		// Added after every element so the button sits at the bottom of the container.
		invioBtn = new Button(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int dim = (int) getResources().getDimension(R.dimen.normal_item_padding);
		p.setMargins(dim, dim, dim, dim);
		invioBtn.setLayoutParams(p);
		invioBtn.setText(R.string.send_button);
		invioBtn.setTextColor(getResources().getColor(R.color.grigione));
		invioBtn.setBackgroundColor(verdino);
		invioBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The launching intent itself is returned, so its other extras go back to the
				// caller unchanged.
				Intent data = getIntent();
				String aggiunta = data.getStringExtra("aggiunta");
				String idsUsi = "";
				for(RadioButton accetto : bottoniAccetto) 
				{
					if(accetto.isChecked())
					{
						// For accepted ids 3 and 7 this builds "3,7,"; the trailing comma is cut
						// below, giving "&_USI_ACCETTATI=3,7".
						idsUsi += accetto.getTag() + ",";
					}
				}
				// When no use is accepted the parameter is not appended at all.
				if(!"".equals(idsUsi))
				{
					idsUsi = idsUsi.substring(0,idsUsi.length() - 1);
					aggiunta += "&_USI_ACCETTATI=" + idsUsi;
				}
				data.putExtra("aggiunta",aggiunta);
				setResult(RESULT_OK,data);
				finish();
			}
		});
		// Starts disabled; only the radio group listener turns it on.
		invioBtn.setClickable(false);
		container.addView(invioBtn);
	}
	
	//Elementi del menu dell'action bar
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) 
  	{
      	boolean returnFlag;
      	switch (item.getItemId()) 
      	{
      		case android.R.id.home:
      			// The up arrow acts like the back button.
      			onBackPressed();
      			returnFlag = true;
	      		break;
	      	default:
	      		returnFlag = super.onOptionsItemSelected(item);
		}
		return returnFlag;
	}
	
	/**
	 * Returns a vertical block with the HTML content and a horizontal group holding the accept
	 * button first and the decline button second, registering the group and, depending on
	 * isLiberatoria, the accept button in the activity's shared state.
	 */
	private LinearLayout createElementLiberatoria (String contenuto,String accetto,String nonAccetto,boolean isLiberatoria,String idElemento)
	{
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = new LinearLayout(this);
		int dim = (int)getResources().getDimension(R.dimen.normal_item_padding);
		float textSize = getResources().getDimension(R.dimen.testo_medio);
		layout.setPadding(dim, dim, dim, dim);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(p);
		TextView contenutoView = new TextView(this);
		contenutoView.setLayoutParams(p);
		contenutoView.setText(Html.fromHtml(contenuto));
		contenutoView.setTextColor(getResources().getColor(R.color.neretto));
		contenutoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		final RadioGroup radioGroup = new RadioGroup(this);
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					// A checked id of -1 means that group has no selection yet, which makes the
					// form incomplete.
					boolean completo = true;
					for(RadioGroup bottone : bottoniUsi)
					{
						if(bottone.getCheckedRadioButtonId() == -1)
						{
							completo = false;
						}
					}
					// Declining the main release, even with every group answered, leaves the
					// button disabled and grey.
					if(completo && liberatoriaAccettata != null && liberatoriaAccettata.isChecked())
					{
						if(invioBtn != null)
						{
							invioBtn.setClickable(true);
							invioBtn.setTextColor(verdone);
						}
					}
					else
					{
						invioBtn.setClickable(false);
						invioBtn.setTextColor(getResources().getColor(R.color.grigino));
					}
				}
			});
		RadioButton b1 = new RadioButton(this);
		b1.setText(accetto);
		b1.setTextColor(getResources().getColor(R.color.neretto));
		RadioButton b2 = new RadioButton(this);
		b2.setText(nonAccetto);
		b2.setTextColor(getResources().getColor(R.color.neretto));
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)	
  		{
			// Unchecked state uses neretto, checked state uses verdone; tinting needs API 21, so
			// older devices keep the default look.
			ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked},new int[]{android.R.attr.state_checked},}, 
															   new int[]{getResources().getColor(R.color.neretto),verdone});
			b1.setButtonTintList(colorStateList);
			b2.setButtonTintList(colorStateList);
		}
		radioGroup.addView(b1);
		radioGroup.addView(b2);
		if(isLiberatoria)
		{
			// Only the main release's accept button is kept; its decline button needs no reference
			// because the check reads isChecked.
			liberatoriaAccettata = b1;
		}
		else
		{
			// The tag carries the use id that is sent when this button is checked.
			b1.setTag(idElemento);
			bottoniAccetto.add(b1);
		}
		// Every group is tracked, so the completeness check covers the main release as well as the
		// uses.
		bottoniUsi.add(radioGroup);
		layout.addView(contenutoView);
		layout.addView(radioGroup);
		return layout;
	}
}
