/*
 * Turns taps on the dynamic side menu into screens. Each row's view tag holds a Sezione, and its
 * type decides what happens: build a fragment, finish the activity, or open a URL in another app.
 * A built fragment is kept in finalFragment and handed to the MenuDinamicoSceltaSelezionata
 * listener by faiIlCLick, which also sends an analytics event and sets the action bar title. If
 * the section id is in the event's stored ads set, handing over waits for a download. When active
 * ads remain, AdsActivity is started from menuFragment and the fragment stays pending until
 * faiIlCLick runs again.
 */
package com.pellaTia.apptc20.drawerLeft;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.fragments.DocumentiCategorie;
import com.pellaTia.apptc20.fragments.EposterTopicsFragment;
import com.pellaTia.apptc20.fragments.EspositoriListaFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.LiveFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.ProgrammaFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.fragments.TelevoterSessioneFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.fragments.fotoManager.RollListFragment;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.social.ContattiFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Set;

public class MenuDinamicoGestoreClick implements AdapterView.OnItemClickListener {

	private Activity activity;
	private MenuDinamicoSceltaSelezionata onSceltaSelezionata;
	private Sezione sezioneSelezionata;
	private Fragment finalFragment;
	/**
	 * Starts true and is set to false only just before a fragment is handed over with no ads to
	 * show.
	 */
	private boolean aspettaUtente = true;
	private SharedPreferences prefs;
	private String idEvento;
	private String codApp;
	/**
	 * Recorded on every click, including clicks that build no fragment, such as INDIETRO or an
	 * unknown type.
	 */
	private int ultimoIndiceCliccato;
	private Fragment menuFragment;
	
	public MenuDinamicoGestoreClick(Activity activity, Fragment menuFragment) {
		super();
		this.activity=activity;
		this.menuFragment=menuFragment;
		// Event id and app code are read once here, with empty strings when absent, so later
		// preference changes do not reach this instance.
		prefs=this.activity.getSharedPreferences("com.pellaTia.apptc20", android.content.Context.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
		codApp= prefs.getString("com.pellaTia.apptc20.COD_APP", "");
	}


	public MenuDinamicoSceltaSelezionata getOnSceltaSelezionata() {
		return onSceltaSelezionata;
	}

	public void setOnSceltaSelezionata(
			MenuDinamicoSceltaSelezionata onSceltaSelezionata) {
		this.onSceltaSelezionata = onSceltaSelezionata;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The key carries the event id as a suffix. A null set means nothing is stored, and the ad
		// check is skipped.
		Set<String> setAds = prefs.getStringSet("com.pellaTia.apptc20.ELENCO_ADS" + idEvento, null);
		Fragment fragment = null;
		// The row view's tag must hold a Sezione, or the cast fails.
		Sezione sezioneCliccata = (Sezione) view.getTag();
		setUltimoIndiceCliccato(position);
		
		String idItem = sezioneCliccata.getIdSezione();
		
		Bundle args = new Bundle();
		args.putString("titolo_actionbar", sezioneCliccata.getNomeSezione());
		
		if (sezioneCliccata.getTipoSezione() == TipoSezione.HOME) {
			fragment=new HomeFragment();
			((HomeFragment)fragment).setMostraHelp("1".equalsIgnoreCase(sezioneCliccata.getF_help()));
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.INDIETRO) {
			// No fragment is built, so nothing is handed over, though sezioneSelezionata is still
			// updated below.
			tornaApp();
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.INFORMAZIONI) {
			fragment=new MULTIListaFragment();
			((MULTIListaFragment) fragment).setInfoEvento(true);
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.DOCUMENTI) {
			// param2 holds two "#"-separated flags: "1#0" gives true and false, while a single
			// value such as "1" gives false for both.
			String[] valori = sezioneCliccata.getParam2().split("#");
			fragment=new DocumentiCategorie(sezioneCliccata.getUrl(), (valori.length>1&&"1".equals(valori[0])), (valori.length>1&&"1".equals(valori[1])));
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.PROGRAMMA) {
			fragment=new ProgrammaFragment();
			((ProgrammaFragment)fragment).setMostraHelp("1".equalsIgnoreCase(sezioneCliccata.getF_help()));
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.ESPOSITORI) {
			fragment=new EspositoriListaFragment(sezioneCliccata.getUrl());
			args.putBoolean("f_collassabili", "1".equals(sezioneCliccata.getF_collass()));
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.LUOGHI) {
			fragment=new LuoghiListaFragment();
			args.putBoolean("f_collassabili", "1".equals(sezioneCliccata.getF_collass()));
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.EPOSTER) {
			fragment=new EposterTopicsFragment();
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.WEB) {
			String fLinkEsterni=sezioneCliccata.getF_link_esterni();
			
			String viewUrl=sezioneCliccata.getUrl();
			try {
				// Placeholders become URL-encoded values, so an event id of "12 3" is inserted as
				// "12+3".
				viewUrl=viewUrl.replace("[COD_APP]", URLEncoder.encode(codApp, "utf-8"));
				viewUrl=viewUrl.replace("[ID_EVENTO]", URLEncoder.encode(idEvento, "utf-8"));
				File original = null;
				// User data is read from a per-event folder under the app's files directory.
				try{original=new File(activity.getFilesDir().getAbsolutePath()+File.separator+idEvento, "dati_utente.xml");}catch (NullPointerException e) {}
				if(original!=null&&original.exists()){
					try {
						WauXMLDomParser parser= new WauXMLDomParser(new FileInputStream(original));

						// Each field comes from the first item in the file, and item 0 is fetched
						// again before each field.
						Node itemDiNodiRuolo = parser.getItem(parser.getItemIdByIndex(0));
						String cognome=Html.fromHtml(parser.getChildWithName(itemDiNodiRuolo, "_COGNOME").getTextContent()).toString();
						viewUrl=viewUrl.replace("[COGNOME]", URLEncoder.encode(cognome, "utf-8"));

						itemDiNodiRuolo = parser.getItem(parser.getItemIdByIndex(0));
						String nome=Html.fromHtml(parser.getChildWithName(itemDiNodiRuolo, "_NOME").getTextContent()).toString();
						viewUrl=viewUrl.replace("[NOME]", URLEncoder.encode(nome, "utf-8"));

						itemDiNodiRuolo = parser.getItem(parser.getItemIdByIndex(0));
						String username=Html.fromHtml(parser.getChildWithName(itemDiNodiRuolo, "_EMAIL").getTextContent()).toString();
						viewUrl=viewUrl.replace("[USERNAME]", URLEncoder.encode(username, "utf-8"));
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				} else {
					// With no user file, the name placeholders become empty and [USERNAME] becomes
					// NO_LOGIN.
					viewUrl=viewUrl.replace("[COGNOME]", URLEncoder.encode("", "utf-8"));
					viewUrl=viewUrl.replace("[NOME]", URLEncoder.encode("", "utf-8"));
					viewUrl=viewUrl.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN", "utf-8"));
				}
			} catch (UnsupportedEncodingException e) {
				ContainerActivity.handleException(e);
			}
			
			// Any flag other than null, "" or "0" sends the URL to an external app through
			// ACTION_VIEW. It returns before the row is checked or sezioneSelezionata changes.
			if(fLinkEsterni!=null&&!"".equals(fLinkEsterni)&&!"0".equals(fLinkEsterni)){
				Intent sito = new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl));
				activity.startActivity(sito);
				return;
			} else {
				fragment=new WebPageFragment(viewUrl);
			}
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.LIVE) {
			fragment=new LiveFragment();
			((LiveFragment)fragment).setMostraHelp("1".equalsIgnoreCase(sezioneCliccata.getF_help()));
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.CHAT) {
			fragment=new ContattiFragment();
			((ContattiFragment) fragment).setMostraHelp("1".equalsIgnoreCase(sezioneCliccata.getF_help()));
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.FOTO_MANAGER) {
			fragment=new RollListFragment();
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.TELEVOTER) {
			fragment=new TelevoterSessioneFragment();
		} else if (sezioneCliccata.getTipoSezione() == TipoSezione.PROGRAMMA_CARTACEO) {
			fragment=new MenuProgrammaFragment();
			((MenuProgrammaFragment) fragment).setColoriBottoni(sezioneCliccata.getColoriBottoni());
			((MenuProgrammaFragment) fragment).setPulsanti(sezioneCliccata.getPulsanti());
			args.putString("tag1", sezioneCliccata.getUrl());
			args.putBoolean("hahelp", "1".equalsIgnoreCase(sezioneCliccata.getF_help()));
		} else {
			// Unknown section types change nothing but the click index.
			return;
		}
		
		// Set even when fragment is null, as in the INDIETRO case.
		sezioneSelezionata=sezioneCliccata;
		if (fragment!=null) {
			fragment.setArguments(args);
			
			// Kept pending so faiIlCLick, now or after the ads, can hand it over.
			finalFragment=fragment;
			((ListView) parent).setItemChecked(position, true);
			// The ad download runs only for sections whose id is in the stored set.
			if (setAds != null
					&& setAds.contains(idItem)) {
				OnlineFinder downloader = new OnlineFinder(activity) {
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);

						if (result != null) {
							InputStream fis;
							try {
								fis = new FileInputStream(result);

								WauXMLDomParser parser = new WauXMLDomParser(
										fis);
								// After filtering on the start and end date fields and this item
								// id, any item left means an ad is shown.
								parser.filterTwoDates("_D_INIZIO", "_D_FINE",
										"_ID_ITEM", idItem);

								if (parser.getItemsLength() > 0) {
									Intent intent = new Intent(context,
											AdsActivity.class);
									intent.putExtra("item", idItem);
									intent.putExtra("tipo", "ADVERTISING_EVENTO");
									// The activity is started from menuFragment so the result goes
									// there, while finalFragment stays set for a later faiIlCLick.
									menuFragment.startActivityForResult(intent, 0);
								} else {
									setAspettaUtente(false);
									faiIlCLick();
								}
							} catch (Exception e) {
								// The downloaded file is deleted when it cannot be parsed, and the
								// fragment is not handed over.
								result.delete();
								ContainerActivity.handleException(e);
							}
						} else {
							// When the download yields no file, an error dialog is shown and the
							// fragment stays pending.
							AlertDialog popup = new AlertDialog.Builder(context).setNeutralButton(context.getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//nothing
								}
							}).setMessage(context.getString(R.string.errore_download)).create();
							popup.show();
						}
					}
				};
				downloader.execute("ADVERTISING_EVENTO");
			} else {
				setAspettaUtente(false);
				faiIlCLick();
			}
		}
	}
	
	/**
	 * Does nothing when no fragment is pending. Without a listener the pending fragment is still
	 * dropped at the end.
	 */
	public void faiIlCLick() {
		if (finalFragment!=null) {
			if(onSceltaSelezionata!=null){
				String idCategoria = idEvento;
				String idAzione = "MENU";
				
				try {
					GoogleAnalyticsApp application = (GoogleAnalyticsApp) activity.getApplication();
					Tracker mTracker = application.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
					// Sends category event id, action MENU, label section id and value 1. Any
					// failure is handled here and does not stop the fragment from being handed
					// over.
					mTracker.send(new HitBuilders.EventBuilder().setCategory(idCategoria).setAction(idAzione).setLabel(sezioneSelezionata.getIdSezione()).setValue(1).build());
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				
				onSceltaSelezionata.onSceltoFrammento(finalFragment);
				if (sezioneSelezionata!=null) {
					activity.getActionBar().setTitle(sezioneSelezionata.getNomeSezione());	
					// Only SectionFragment instances get the title, since the cast throws for
					// other fragments and that exception is ignored.
					try {
						((SectionFragment)finalFragment).setTitoloActionBar(sezioneSelezionata.getNomeSezione());
					} catch (Exception e) {
						//nada
					}
				}
			}
        	// Cleared so a second call cannot hand over the same fragment twice.
        	finalFragment=null;
		}
	}
	
	
	private void tornaApp() {
		// Ends the hosting activity, which is how the INDIETRO entry leaves the menu.
		activity.finish();
	}

	public boolean isAspettaUtente() {
		return aspettaUtente;
	}

	public void setAspettaUtente(boolean aspettaUtente) {
		this.aspettaUtente = aspettaUtente;
	}


	public int getUltimoIndiceCliccato() {
		return ultimoIndiceCliccato;
	}


	public void setUltimoIndiceCliccato(int ultimoIndiceCliccato) {
		this.ultimoIndiceCliccato = ultimoIndiceCliccato;
	}

}
