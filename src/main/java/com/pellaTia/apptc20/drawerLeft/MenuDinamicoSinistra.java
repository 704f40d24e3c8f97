package com.pellaTia.apptc20.drawerLeft;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.utils.XmlUrlCreator;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Menu del drawer sinistro
 * 
 */

public class MenuDinamicoSinistra extends ListFragment implements SezioneCambiataListener{

	private MenuDinamicoGestoreClick gestoreClick;
	private static MenuDinamicoSinistra my=null;
	private MenuDinamicoSceltaSelezionata attivo;
	private boolean caricatoPrimoFrammento=false;
	private boolean isMulti=false;
	private boolean daNotifica=false;
	private boolean appenaVistiAdd=false;
	
	public static synchronized MenuDinamicoSinistra getNewInstance(boolean isMulti,Activity activity,File dataFile) {
		if (my==null) {
			my=new MenuDinamicoSinistra(false,isMulti,activity);
			
		} else {
			my.leggiFileMenuECreaLista(dataFile);
		}
		return my;
	}
	
	/**
	 * Used by the system to recreate the menu with its activity; that activity then puts a new
	 * menu in its place.
	 */
	public MenuDinamicoSinistra() {
		super();
	}

	/**
	 * crea il menu del drawer
	 * @param daNotifica true se aperto da una notifica
	 * @param isMulti true se l'app gestisce più eventi
	 * @param activity 
	 */
	public MenuDinamicoSinistra(Boolean daNotifica,boolean isMulti,Activity activity) {
		super();
		gestoreClick=new MenuDinamicoGestoreClick(activity,this);
		this.isMulti=isMulti;
		if (daNotifica!=null) {
			this.daNotifica=daNotifica;
		}	
		my=this;
	}



	@Override
	public void onResume() {
		super.onResume();
		caricaDatiDalServer();		
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The menu of a destroyed activity is no longer the one that getNewInstance updates.
		if (my == this)
			my = null;
	}

	/**
	 * permette di settare il Listener chiamato quando c'è un click su una scelta del menu
	 * @param ddsl
	 */
	public void setOnSceltaSelezionata(MenuDinamicoSceltaSelezionata ddsl) {
		this.gestoreClick.setOnSceltaSelezionata(ddsl);
		this.attivo=ddsl;
	}
	
	/**
	 * funzione che recupera i dati dal server
	 */
	public void caricaDatiDalServer() {
		String idEvento=dammiIdEvento();
		if (!idEvento.isEmpty()) {			
			try {
				new FileFinder(getActivity()) {
					@Override
					protected void onPostExecute(File result) {
						leggiFileMenuECreaLista(result);
						if (!caricatoPrimoFrammento) {
							caricatoPrimoFrammento=true;
							if (!daNotifica && gestoreClick.isAspettaUtente()==false) {
								try {
									simulaClickSulPrimoElemento(true);
								} catch (Exception e) {};
							} else {
								if (daNotifica)
									dopoilClick();
							}
						}
						appenaVistiAdd=false;
					}
				}.execute("MENU_EVENTO");
			} catch (Exception ex) {
				Log.e(getClass().getName(), ex.toString());
				appenaVistiAdd=false;
			}
		}
	}
	
	private String dammiIdEvento() {
		XmlUrlCreator urlCreator = new XmlUrlCreator(getActivity());
		String url = urlCreator.getRemoteUrl("MENU_EVENTO");
		if (url == null) {
			return "";
		}
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE);
		return preferences.getString("com.pellaTia.apptc20.ID_EVENTO", "");
	}

	private void leggiFileMenuECreaLista(File dataFile) {
		try {
			MenuDinamicoParser sezioneCorrente = new MenuDinamicoParser(getActivity());
			WauXMLDomParser domParserCatalogo = new WauXMLDomParser(new FileInputStream(dataFile), "item");
			leggiListaSezioni(sezioneCorrente.interpretaXMLMenu(domParserCatalogo,isMulti));
		} catch (Exception e) {
			Log.e(getClass().getName(), e.toString());
		}
	}
	
	public void simulaClickSulPrimoElemento(boolean voglioProgramma) {
		int indiceElementoDaCliccare = dammiIndiceElementoDaCliccare(voglioProgramma);
		if (isMulti) {
			indiceElementoDaCliccare++;
		}
		simulaClickAllIndice(indiceElementoDaCliccare);
		dopoilClick();
	}
	
	
	public void dopoilClick(){
	
	}
	
	private void leggiListaSezioni(final List<Sezione> sections) {
		ArrayAdapter<Sezione> adapter = new ArrayAdapter<Sezione>(getActivity(),
				R.layout.menu_sections_list_item, sections) {

			@SuppressLint("ViewHolder")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final Sezione sezione = sections.get(position);
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(R.layout.menu_sections_list_item,
						parent, false);
				TextView tv = (TextView) v
						.findViewById(R.id.text_menu_sections);
				tv.setText(Html.fromHtml(sezione.getNomeSezione()).toString());
				
				if (sezione.getNomeSezione().toUpperCase(Locale.getDefault()).equals("INFORMAZIONI")) {
					final TextView number = (TextView) v
							.findViewById(R.id.number_menu_section);
					new FileFinder(getActivity()) {
						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);
							try {
								SharedPreferences preferences = getActivity()
										.getSharedPreferences("com.pellaTia.apptc20",
												Context.MODE_PRIVATE);
								HashSet<String> preferitiNotifiche = (HashSet<String>) preferences.getStringSet(
										"com.pellaTia.apptc20.ELENCO_INFO_LETTE",
										new HashSet<String>());
								WauXMLDomParser parser = new WauXMLDomParser(new FileInputStream(
										result));
								int daLeggere=0;
								for (int i=0;i<parser.getItemsLength();i++) {
									String id=parser.getItemIdByIndex(i);
									if (!preferitiNotifiche.contains(id)) {
										daLeggere++;
									}
								}
								if (daLeggere!=0) {
									number.setVisibility(View.VISIBLE);
									number.setText(Integer.toString(daLeggere));
								}
							} catch (Exception e) {
								ContainerActivity.handleException(e);
							}
						}
					}.execute("INFORMAZIONI_LIST");
				}
				tv.setTextColor(getResources().getColor(R.color.grigione));
				ImageView iv = (ImageView) v.findViewById(R.id.img_menu_sections);
				iv.setImageDrawable(sections.get(position).getIconaSezione());
				v.setTag(sezione);
				return v;
			}
		};
		setListAdapter(adapter);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setDivider(new ColorDrawable(android.R.color.transparent));
		getListView().setOnItemClickListener(gestoreClick);
		getListView().setDividerHeight((int) (5.0f * getActivity().getResources().getDisplayMetrics().density));
	}
	

	private int dammiIndiceElementoDaCliccare(boolean voglioProgramma) {
		int indiceElementoDaCliccare = 0;
		Sezione primaSezione = (Sezione) getListView().getItemAtPosition(0);
		if (!voglioProgramma && primaSezione.getTipoSezione() == (Sezione.TipoSezione.PROGRAMMA)) {
			indiceElementoDaCliccare++;
		}
		return indiceElementoDaCliccare;
	}

	private void simulaClickAllIndice(int indiceElementoDaCliccare) {
		ListView lista=getListView();
		lista.performItemClick(lista.getAdapter().getView(indiceElementoDaCliccare, null, null),
				indiceElementoDaCliccare, lista.getItemIdAtPosition(indiceElementoDaCliccare));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			gestoreClick.faiIlCLick();
			Log.v("CLICK GESTORE","click sul gestore menu dinamico 259");
			appenaVistiAdd=true;
		}	
	}

	public void setAppenaVistiAdd(Boolean appenaVistiAdd) {
		this.appenaVistiAdd = appenaVistiAdd;
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipoSezione) {
		if (tipoSezione==Sezione.TipoSezione.MENU_EVENTO) {
			caricaDatiDalServer();
		}
	}

	public void setAspettaUtente(boolean aspetta) {
		gestoreClick.setAspettaUtente(aspetta);
	}

	

}
