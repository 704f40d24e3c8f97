package com.pellaTia.apptc20.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pellaTia.androidAppUtils.HttpConnectionTask;
import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.AdsActivity;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.activities.GoogleAnalyticsApp;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.fragments.EventiMultiFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.LuoghiListaFragment;
import com.pellaTia.apptc20.fragments.MULTIListaFragment;
import com.pellaTia.apptc20.fragments.MULTISchedaFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.WebPageFragment;
import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Gestore del click sulla lista eventi. Questa classe si occupa della gestione del click su un elemento della lista, verificando prima
 * se debbano apparire pubblicità.
 */
public class GestoreClickListaMultiEvento implements AdapterView.OnItemClickListener {
	/**
	 * if true aspetta mostri popup advertising nazionale all'utente prima di procedere, altrimenti no
	 */
	private boolean aspettaUtente = true;
	private WauXMLDomParser itemParser;
	private Fragment fragment;
	private AdapterView<?> parent;
	private MenuDinamicoSceltaSelezionata onSceltoElemento;
	private Context context;
	private Node scelto;

	public GestoreClickListaMultiEvento(MenuDinamicoSceltaSelezionata scelto, Context context, Fragment frag) {
		this.onSceltoElemento = scelto;
		this.context = context;
		this.fragment = frag;
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
		// The adapter items are DOM nodes, so the cast holds only while the list is backed by an
		// adapter that returns Node.
		this.parent = parent;
		// Estraggo l'id dell'elemento scelto
		scelto = (Node) parent.getAdapter().getItem(position);
		NodeList figliScelto = scelto.getChildNodes();
		try {
			itemParser = new WauXMLDomParser(figliScelto, null, null, null);
			// The item id filters the advertising list below, so an item without _ID_ITEM fails
			// here and the click does nothing beyond the exception handler.
			final String item = itemParser.getDirectChild("_ID_ITEM").getTextContent();
	
			 // The advertising XML is fetched first. Navigation only continues from here when no
			 // advertising applies; otherwise AdsActivity takes over and the fragment's result
			 // handler has to call faiClick.
			 new OnlineFinder(context) { 
				 @Override 
				 protected void onPostExecute(final File result) {
					 super.onPostExecute(result);
					 if (result != null) { 
						 try { // Carica l'xml 
							 FileInputStream fis = new FileInputStream(result); 
							 WauXMLDomParser adsParser = new WauXMLDomParser(fis); 
							 // The filter keeps entries for this item whose _D_INIZIO/_D_FINE
							 // range is current, so expired advertising never blocks navigation.
							 adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", item); // Conta gli advertising dell'evento selezionato
							 if (adsParser.getItemsLength() > 0) { 
								 // Se ce n'è almeno uno da mostrare, crea l'intent e fallo partire 
								 Intent adsIntent = new Intent(context, AdsActivity.class); 
								 adsIntent.putExtra("item", item); // Specifica il tipo di xml da utilizzare
								 adsIntent.putExtra("tipo", "ADVERTISING_APP"); // Si aspetta il risultato 
								 // The request code 0 is what the hosting fragment receives back,
								 // and aspettaUtente stays true until something resets it.
								 fragment.startActivityForResult(adsIntent, 0); 
							 } else {
								// Non c'è nessuna pubblicità per l'elenco. Procedo con l'esecuzione 
								 setAspettaUtente(false); 
								 faiClick();
							}
						} catch (Exception e) { // In caso di errore cancella il file e avvisa del problema. 
							// The cached file is removed so a corrupt download is not reused on
							// the next click.
							result.delete(); 
							ContainerActivity.handleException(e);
						}
					} else { // Comunica all'utente il problema. 
						// TODO Forse sarebbe il caso di avvisare la webApp ma for ora non so come fare. 
						AlertDialog popup = new AlertDialog.Builder(context).setNeutralButton(context.getString(R.string.dialog_ok),new DialogInterface.OnClickListener() {
							@Override 
							public void onClick(DialogInterface dialog,int which) {}
						}).setMessage(context.getString(R.string.errore_download)).create();
						popup.show(); 
					} } 
			}.execute("ADVERTISING_APP");
			} catch (Exception e) {
		ContainerActivity.handleException(e);
	}
	}
	
	/**
	 * Dove avviene il click dell'utente dopo lo splash advertising
	 * 
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void faiClick() throws ParserConfigurationException, SAXException, IOException {
		// FIXME da capire se lasciarlo li'
		if (!isAspettaUtente()) {
			// newFrag stays null for VIDEO, FOTO, PDF and unknown types. Those paths start their
			// own screen or do nothing, so no analytics event is sent for them.
			Fragment newFrag = null;
			final String tipo = itemParser.getDirectChild("_TIPO").getTextContent();
			final String id = itemParser.getDirectChild("Id").getTextContent();
			
			Bundle args = new Bundle();
			args.putString("ID_QUESTO_ITEM", id);
									
			// a seconda del tipo di istanza instanzia un fragment
			if (tipo.equals("LUOGHI")) {				
				newFrag = new LuoghiListaFragment();
			} else if (tipo.equals("VIDEO")) {
				// Deve stabilire se il video è nei contenuti o in youtube
				String youtube = itemParser.getDirectChild("TipoCaricamento").getTextContent();
				// TipoCaricamento "0" means the video is served from the app's own server; any
				// other value is opened as a web page from Src.
				if ("0".equals(youtube)) {
					startVideo(itemParser);
				} else {
					startYouTubeVideo(itemParser, args);
				} 
			} else if (tipo.equals("EVENTI")) {
				newFrag = new EventiMultiFragment();
				args.putString("idCat", itemParser.getDirectChild("_CONTENUTO").getTextContent());
				args.putString("ordinamento", itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent());
			} else if (tipo.equals("WEB")) {
				String urlString = Html.fromHtml(itemParser.getDirectChild("_CONTENUTO").getTextContent()).toString();
				String fLinkEsterni = Html.fromHtml(itemParser.getDirectChild("_F_LINK_ESTERNI").getTextContent()).toString();
				// Devo aggiungere i parametri al link
				try {
					// Placeholders in the URL template are replaced with URL-encoded values, for
					// example [COD_APP] becomes the stored app code. A placeholder that is absent
					// is simply left unchanged.
					final SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
					final String codApp = prefs.getString("com.pellaTia.apptc20.COD_APP", "");
					urlString = urlString.replace("[COD_APP]", URLEncoder.encode(codApp, "utf-8"));
					// idEvento
					String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
					// The multi-event marker is not a real event id, so it is sent as empty.
					if ("appMULTI".equals(idEvento)) {
						idEvento = "";
					}
					urlString = urlString.replace("[ID_EVENTO]", URLEncoder.encode(idEvento, "utf-8"));
					// Cerco di estrarre il login
					File dati = null;
					try {
						// The user data lives in a per-event folder. With an empty idEvento this
						// resolves to the files directory itself.
						dati = new File(context.getFilesDir().getAbsolutePath() + File.separator + idEvento, "dati_utente.xml");
					} catch (NullPointerException e) {
					}
					if (dati != null && dati.exists()) {
						try {
							
							FileInputStream fis = new FileInputStream(dati);
							WauXMLDomParser datiParser = new WauXMLDomParser(fis);
							// Recupero il cognome
							String cognome = Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_COGNOME").getTextContent()).toString();
							urlString = urlString.replace("[COGNOME]", URLEncoder.encode(cognome, "utf-8"));
							// Recupero il nome
							String nome = Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_NOME").getTextContent()).toString();
							urlString = urlString.replace("[NOME]", URLEncoder.encode(nome, "utf-8"));
							// Recupero l'email che diventa username
							String email = Html.fromHtml(datiParser.getChildWithName(datiParser.getItem(datiParser.getItemIdByIndex(0)), "_EMAIL").getTextContent()).toString();
							urlString = urlString.replace("[USERNAME]", URLEncoder.encode(email, "utf-8"));
						} catch (Exception e) {
							ContainerActivity.handleException(e);
						}
					} else {
						// E' ancora tutto da vedere come gestirlo...
						urlString = urlString.replace("[COGNOME]", URLEncoder.encode("", "utf-8"));
						urlString = urlString.replace("[NOME]", URLEncoder.encode("", "utf-8"));
						// Without a login file the username is sent as NO_LOGIN and the name
						// fields are blanked.
						urlString = urlString.replace("[USERNAME]", URLEncoder.encode("NO_LOGIN", "utf-8"));
					}
				} catch (UnsupportedEncodingException e) {
					ContainerActivity.handleException(e);
				}
				// Any _F_LINK_ESTERNI other than "0" opens the URL in an external app and skips
				// both analytics and the fragment callback.
				if (!"0".equals(fLinkEsterni)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
					context.startActivity(intent);
					return;
				}
				newFrag = new WebPageFragment(urlString);
			} else if (tipo.equals("FOTO")) {
				apriSlideFoto(itemParser);
			} else if (tipo.equals("PDF")) {
				showPdf(itemParser);
			} else if (tipo.equals("LISTA")) {
				// LISTA takes its children from the nested item nodes of the clicked node, so the
				// sub-list needs no further download.
				NodeList listaItems = ((WauXMLAdapter) parent.getAdapter()).getParser().getAllChildsWithName(scelto, "item");
				WauXMLDomParser listaItemsParser = new WauXMLDomParser(listaItems, null, null, null);
				newFrag = new MULTIListaFragment();
				((MULTIListaFragment) newFrag).setDomParser(listaItemsParser);
			} else if (tipo.equals("SCHEDA")) {
				newFrag = new MULTISchedaFragment();
				args.putString("Titolo", itemParser.getDirectChild("_TITOLO").getTextContent());
				args.putString("Contenuto", itemParser.getDirectChild("_CONTENUTO").getTextContent());
				args.putString("url", itemParser.getDirectChild("FotoURL").getTextContent());
			} else if (tipo.equals("INFORMAZIONI")) {
				newFrag = new InformazioniCategorieFragment();
			}
			// Invia il fragment a chi di dovere
			if (newFrag != null) {
				if (args != null) {
					newFrag.setArguments(args);
				}				
				// Invia la notizia che è stato fatto un click su un elemento del menù
				if (!tipo.equals("LISTA")) {
					String cat;
					String action;

					SharedPreferences prefs = context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
					String idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "noIdEvento");

					// The exact class is compared, so subclasses of these activities fall through
					// to the generic "cat"/"action" labels.
					if (context.getClass().equals(AppActivity.class)) {
						cat = "APP";
					} else if (context.getClass().equals(ContainerActivity.class)) {
						cat = idEvento;
					} else {
						cat = "cat";
					}

					if (context.getClass().equals(AppActivity.class)) {
						action = "MENU";
					} else if (context.getClass().equals(ContainerActivity.class)) {
						action = "INFO";
					} else {
						action = "action";
					}

					try {
						// This cast requires the context to be an Activity whose Application is
						// GoogleAnalyticsApp; any failure is reported and navigation still
						// proceeds.
						Tracker t = ((GoogleAnalyticsApp) ((Activity) context).getApplication()).getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER);
						t.send(new HitBuilders.EventBuilder().setCategory(cat).setAction(action).setLabel(id).setValue(1L).build());
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
				onSceltoElemento.onSceltoFrammento(newFrag);
			}
		}
	}
	
	private void apriSlideFoto(WauXMLDomParser itemParser) {
		/* L'indirizzo di questo item */
		String url = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(itemParser.getDirectChild("FotoURL").getTextContent()).toString();
		
		// The pager is built in processResponse from the downloaded photo XML and shown in
		// onPostExecute, on the main thread; null means nothing is shown.
		new HttpConnectionTask<PhotoPager2>(context) {
			@Override
			protected PhotoPager2 processResponse(HttpResponse response){
				try {
					/* inputstream per lo xml in arrivo */
					InputStream is = response.getEntity().getContent();

					/* parser per lo xml */
					WauXMLDomParser fotoParser = new WauXMLDomParser(is);

					/* istanzio un pager di tipo "locale" */
					PhotoPager2 pager = new PhotoPager2();
					
					/* lo fornisco con il parser dei dati in arrivo */
					pager.setParser(fotoParser);
					
					/* aggiungo l'url per le foto */
					Bundle bundle = new Bundle();
					// This relative endpoint is completed with each photo id by the pager.
					bundle.putString("url", "menu_foto.do?fun=getImg&_ID_FOTO=");
					
					/* parto con la prima pagina */
					bundle.putInt("position", 0);
					// the item's id, which a list of information marks as read
					bundle.putString("ID_QUESTO_ITEM", itemParser.getDirectChild("Id").getTextContent());
				
					/* aggiungo il bundle al pager */
					pager.setArguments(bundle);

					return pager;

				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(PhotoPager2 pager) {
				super.onPostExecute(pager);
				/* faccio partire il fragment */
				if (pager != null) {
					onSceltoElemento.onSceltoFrammento(pager);
				}
			}
			
		}.execute(url);		
	}

	private void startVideo(WauXMLDomParser itemParser) {
		PlayerFragment player = new PlayerFragment();
		/* reperisco l'indirizzo del video */
		String url = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
		/* passo l'indirizzo al nuovo fragment */
		Bundle bundle = new Bundle();
		bundle.putString("indirizzo", url);
		bundle.putString("ID_QUESTO_ITEM", itemParser.getDirectChild("Id").getTextContent());
		player.setArguments(bundle);
		/* commuto */
		onSceltoElemento.onSceltoFrammento(player);
	}

	// serve per fare il play del video in una pagina web nel caso provenga da youtube
	private void startYouTubeVideo(final WauXMLDomParser itemParser, Bundle args) {
		String url = Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();
		WebPageFragment fragment = new WebPageFragment(url);
		fragment.setArguments(args);
		onSceltoElemento.onSceltoFrammento(fragment);
	}

	private void showPdf(WauXMLDomParser itemParser) {
		/* id del link */
		String idPdf = itemParser.getDirectChild("_ID_ITEM").getTextContent();

		/* reperisco l'indirizzo del pdf */
		String path = context.getResources().getString(R.string.indirizzo) + Html.fromHtml(itemParser.getDirectChild("Src").getTextContent()).toString();

		/* creo un progressdialog */
		final ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);

		/* faccio partire il progress dialog */
		dialog.show();

		// The file name is derived from the item id, for example id 12 gives pdf_12.pdf in the
		// external cache. The same id reuses the same path.
		new HttpToFileTask(context.getExternalCacheDir().getAbsolutePath() + File.separator + "pdf", "pdf_" + idPdf + ".pdf", context, false) {

			@Override
			protected void doWithFile(File file) throws Exception {
				Uri path = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				// Without a PDF viewer installed, only a toast is shown.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				/* tolgo il dialog */
				dialog.dismiss();

				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				}
			}

		}.execute(path);
	}

	public boolean isAspettaUtente() {
		return aspettaUtente;
	}

	public void setAspettaUtente(boolean aspettaUtente) {
		this.aspettaUtente = aspettaUtente;
	}}
