/*
 * Builds, once per instance, the server addresses and local file names that the app uses to fetch
 * and cache XML for each named section of an event or of the app as a whole. The constructor
 * resolves several inputs and bakes them into every address string: the event id (from the
 * argument or a stored preference), the saved login emails, the device ANDROID_ID, the package
 * name and the device language. After that, calls only look strings up. getRemoteUrl and
 * getLocalUrl map the same section names, with aliases, to those strings, and getFileForSezione
 * joins the local name onto a per-event directory under the app's files dir. Because every value
 * is captured in the constructor and nothing updates it later, a changed event, login or language
 * needs a new instance.
 */
package com.pellaTia.apptc20.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;

import java.io.File;
import java.util.Locale;

/**
 * The addresses call toUpperCase() with no Locale argument, which Android lint reports as
 * DefaultLocale; the annotation silences that warning for the whole class.
 */
@SuppressLint("DefaultLocale")
public class XmlUrlCreator implements UrlCreator {

	// indirizzi remoti
	private String remoteUrlEspositori;
	private String remoteUrlHome;
	private String remoteUrlInformazioni;
	private String remoteUrlLuoghi;
	private String remoteUrlMenu;
	private String remoteUrlProgramma;
	private String remoteUrlProgrammaCartaceo;
	private String remoteUrlProgrammaCartaceoZip;
	private String remoteUrlEventi;
	private String remoteUrlMULTIMenu;
	private String remoteUrlMULTIApp;
	private String remoteUrlMULTIEventoLista;
	private String remoteUrlSurvey;
	private String remoteUrlEposter;
	private String remoteUrlCampiLoginEvento;
	private String remoteUrlCampiLoginApp;
	private String remoteUrlAds;
	private String remoteUrlEventoAds;
	private String remoteUrlFotoManagerRollsEExp;
	private String remoteUrlContatti;
	private String remoteUrlNuoviMessaggi;
	private String remoteUrlStatoUtente;
	private String remoteUrlCambioStato;
	private String remoteUrlInvioMessaggio;
	private String remoteUrlLettoMessaggio;
	private String remoteUrlIstruzioniSurvey;
	private String remoteUrlTelevoter;
	private String remoteUrlLiberatoriaEvento;
	private String remoteUrlLiberatoriaApp;
	// indirizzi locali
	private String localUrlEspositori;
	private String localUrlHome;
	private String localUrlInformazioni;
	private String localUrlLuoghi;
	private String localUrlMenu;
	private String localUrlProgramma;
	private String localUrlProgrammaCartaceo;
	private String localUrlProgrammaCartaceoZip;
	private String localUrlEposter;
	private String localUrlSurvey;
	private String localUrlCampiLoginEvento;
	private String localUrlCampiLoginApp;
	private String localUrlEventi;
	private String localUrlMULTIMenu;
	private String localUrlMULTIApp;
	private String localUrlMULTIInfo;
	private String localUrlMULTILuoghi;
	private String localUrlMULTIEventoLista;
	private String localUrlAds;
	private String localUrlEventoAds;
	private String localUrlContatti;
	private String localUrlStatoUtente;
	private String localUrlNuoviMessaggi;
	private String localUrlIstruzioniSurvey;
	/**
	 * Device ANDROID_ID from Settings.Secure, sent as IdDevice by the info, places, survey,
	 * advertising and televoter addresses.
	 */
	private String idDevice;

	/**
	 * Email saved for the current event, or NO_LOGIN when none is stored; it is sent under
	 * different parameter names depending on the endpoint (_V_EMAIL, EmailEvento, _EMAIL,
	 * _EMAIL_MITTENTE, MailPartecipante).
	 */
	private String emailPrincipale;
	/**
	 * Email saved under the app-level key suffix appMULTI, sent as EmailApp next to the event
	 * email by the event menu and photo manager addresses.
	 */
	private String emailSecondaria;
	private Context context;
	/**
	 * Directory filesDir/<idCartella> in which getFileForSezione resolves every local name, so
	 * each event keeps its own copies, even of names like ads.xml that carry no id.
	 */
	private File path;
	/**
	 * Event id that keys nearly every address and file name; appMULTI, and on the remote side also
	 * 0, selects app-level rather than event-level data.
	 */
	private String idCartella;
	/**
	 * Assigned only in the event branch of the constructor; for ids appMULTI or 0 it stays null,
	 * and getRemoteUrl then returns null for INFORMAZIONI_LIST.
	 */
	private String remoteUrlInformazioniList;
	/**
	 * Assigned only when idCartella is not appMULTI; otherwise getLocalUrl returns null for
	 * INFORMAZIONI_LIST.
	 */
	private String localUrlInformazioniList;

	/**
	 * Uses the event id stored in preferences, falling back to appMULTI when none is saved.
	 */
	@SuppressLint("DefaultLocale")
	public XmlUrlCreator(Context context) {
		this(context, null, null);
	}
	
	public XmlUrlCreator(Context context, String pass) {
		this(context, pass, null);
	}
	
	/**
	 * Order matters: the event id and emails are resolved first because every address below embeds
	 * them. Then come the remote addresses, the local file names and finally the storage
	 * directory.
	 */
	public XmlUrlCreator(Context context, String pass, String idEvento) {
		this.context = context;
		idDevice = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		if(idEvento != null) {
			idCartella = idEvento;
		}
		else {
			// With no explicit id, the value saved under ID_EVENTO is used; when nothing is saved
			// the default is appMULTI, which selects the app-level branches below.
			idCartella = context.getSharedPreferences(
					"com.pellaTia.apptc20",
					Context.MODE_PRIVATE).getString(
					"com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		}
		// The key suffix maps id 0 to appMULTI. With idCartella 0 the key is
		// com.pellaTia.apptc20.EMAILappMULTI, the same key emailSecondaria reads; with id 42 it is
		// com.pellaTia.apptc20.EMAIL42.
		emailPrincipale = context.getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE).getString(
				"com.pellaTia.apptc20.EMAIL"
						+ ("0".equals(idCartella) ? "appMULTI" : idCartella), "NO_LOGIN");
		emailSecondaria = context.getSharedPreferences(
				"com.pellaTia.apptc20", Context.MODE_PRIVATE).getString(
				"com.pellaTia.apptc20.EMAIL" + "appMULTI", "NO_LOGIN");
		// creo gli indirizzi remoti
		// lista degli espositori
		remoteUrlEspositori = context.getResources().getString(R.string.indirizzo) + "model.do?model=ESPOSITORI&"
				+ "fun=getAll&" + "sprq=FROMAPP&" + "Lingua="
				+ Locale.getDefault().getISO3Language().toUpperCase() + "&"
				+ "_ID_EVENTO" +"="+ idCartella;
		// dati dell'evento
		remoteUrlHome = context.getResources().getString(R.string.indirizzo) + "eventi.do?" + "sprq=FROMAPP&" 
				+ "fun=getOne&" + "_ID_EVENTO" +"="+ idCartella;
		// Ids appMULTI and 0 both mean app-level data: info and places then come from
		// categorie_info_app.do and luoghi_app.do, keyed by _V_ID_ANDROID (the package name)
		// instead of _ID_EVENTO.
		if (idCartella.equals("appMULTI") || idCartella.equals("0")) {
			remoteUrlInformazioni = context.getResources().getString(
					R.string.indirizzo)
					+ "categorie_info_app.do?"
					+ "fun=getAll&"
					+ "sprq=FROMAPP"
					+ "&"
					+ "_V_EMAIL"
					+ "="
					+ emailPrincipale
					+ "&"
					+ "_V_ID_ANDROID"
					+ "="
					+ context.getPackageName()
					+ "&"
					+ "Lingua="
					+ Locale.getDefault().getISO3Language().toUpperCase()
					+ "&" + "IdDevice="
					+ idDevice;
			remoteUrlLuoghi = context.getResources().getString(
					R.string.indirizzo)
					+ "luoghi_app.do?"
					+ "fun=getAll&"
					+ "sprq=FROMAPP"
					+ "&"
					+ "_V_EMAIL"
					+ "="
					+ emailPrincipale
					+ "&"
					+ "_V_ID_ANDROID"
					+ "="
					+ context.getPackageName()
					+ "&"
					+ "Lingua="
					+ Locale.getDefault().getISO3Language().toUpperCase()
					+ "&" + "IdDevice="
					+ idDevice;
		}
		else {
			// Event branch: info is the INFO_TREE model, filtered by _ID_EVENTO and carrying the
			// event email and device id.
			remoteUrlInformazioni = context.getResources().getString(
					R.string.indirizzo)
					+ "model.do?model=INFO_TREE&"
					+ "fun=getAll&"
					+ "sprq=FROMAPP"
					+ "&"
					+ "_ID_EVENTO"
					+ "="
					+ idCartella
					+ "&"
					+ "_V_EMAIL"
					+ "="
					+ emailPrincipale
					+ "&"
					+ "Lingua="
					+ Locale.getDefault().getISO3Language().toUpperCase()
					+ "&" + "IdDevice="
					+ idDevice;
			// Identical query to remoteUrlInformazioni, with _TIPO=SCHEDA,PDF,VIDEO,FOTO,WEB
			// appended at the end.
			remoteUrlInformazioniList = context.getResources().getString(
					R.string.indirizzo)
					+ "model.do?model=INFO_TREE&"
					+ "fun=getAll&"
					+ "sprq=FROMAPP"
					+ "&"
					+ "_ID_EVENTO"
					+ "="
					+ idCartella
					+ "&"
					+ "_V_EMAIL"
					+ "="
					+ emailPrincipale
					+ "&"
					+ "Lingua="
					+ Locale.getDefault().getISO3Language().toUpperCase()
					+ "&" + "IdDevice="
					+ idDevice + "&_TIPO=SCHEDA,PDF,VIDEO,FOTO,WEB";
			// Event places come from luoghi.do keyed by _ID_EVENTO, whereas the app-level variant
			// above uses luoghi_app.do and the package name.
			remoteUrlLuoghi = context.getResources().getString(
					R.string.indirizzo)
					+ "luoghi.do?"
					+ "fun=getAll&"
					+ "sprq=FROMAPP"
					+ "&"
					+ "_ID_EVENTO"
					+ "="
					+ idCartella
					+ "&"
					+ "_V_EMAIL"
					+ "="
					+ emailPrincipale
					+ "&"
					+ "Lingua="
					+ Locale.getDefault().getISO3Language().toUpperCase()
					+ "&" + "IdDevice="
					+ idDevice;
		}
		// menu dell'evento
		remoteUrlMenu = context.getResources().getString(R.string.indirizzo) + "sezionieventi.do?"
				+ "fun=getAll&" + "sprq=FROMAPPANDEMAIL&" + "_ID_EVENTO" +"="+ idCartella +"&"
				+ "Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() +"&"
				+ "EmailEvento="+emailPrincipale+"&EmailApp="+emailSecondaria+"&"
				+ "_V_ID_ANDROID" +"="+ context.getPackageName();
		// programma completo
		remoteUrlProgramma = context.getResources().getString(R.string.indirizzo) + "programma.do?"
				+ "fun=getOne&" + "_ID_EVENTO" +"="+ idCartella +"&"
				+ "Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		// indirizzi per il programma cartaceo
		remoteUrlProgrammaCartaceo = context.getResources().getString(R.string.indirizzo) + "model.do?model=PROGRAMMA&fun=getOne&"
				+ "_ID_EVENTO" +"="+ idCartella +"&"
				+ "Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		// Unlike the other addresses, this one is a plain file path on the server with no query
		// string; for example, id 42 gives <indirizzo>progcart/42.xml.zip.
		remoteUrlProgrammaCartaceoZip = context.getResources().getString(R.string.indirizzo) + "progcart/" + idCartella + ".xml.zip";
				
		// lista di tutti gli eventi
		remoteUrlEventi = context.getResources().getString(R.string.indirizzo) + "eventi.do?"
				+ "sprq=FROMAPP&" + "fun=getAll&" + "_V_ID_ANDROID=" + context.getPackageName();
		// menu dell'app
		remoteUrlMULTIMenu = context.getResources().getString(R.string.indirizzo) + "menuapp.do?"
				+ "fun=getAll&" + "sprq=FROMAPP&" + "_V_ID_ANDROID=" + context.getPackageName() + "&"
				+ "Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		// dati app
		remoteUrlMULTIApp = context.getResources().getString(R.string.indirizzo) + "apps.do?"
				+ "fun=getOne&" + "_ID_ANDROID"+ "=" + context.getPackageName();
		// evento come elemento di lista
		remoteUrlMULTIEventoLista = context.getResources().getString(R.string.indirizzo) + "eventi.do?"
				+ "fun=getAll&" + "sprq=FROMAPP&" + "_ID_EVENTO" + "=" + idCartella;
		// lista survey
		remoteUrlSurvey = context.getResources().getString(R.string.indirizzo) + "survey.do?"
				+ "fun=getAll&" + "sprq=FROMAPP&" + "_ID_EVENTO" +"="+ idCartella + "&"
				+"_V_EMAIL"+"="+emailPrincipale+ "&"
				+"IdDevice="+idDevice;
		// elenco poster
		remoteUrlEposter = context.getResources().getString(R.string.indirizzo) + "eposter.do?"
				+ "fun=getOne&" + "_ID_EVENTO" +"="+ idCartella ;
		// campi della login per l'evento
		remoteUrlCampiLoginEvento = context.getResources().getString(R.string.indirizzo) + "campiloginevento.do?"
				+ "fun=getAll&" + "_ID_EVENTO" +"="+ idCartella + "&"
				+ "Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		// campi della login per l'app
		remoteUrlCampiLoginApp = context.getResources().getString(R.string.indirizzo) + "model.do?model=CAMPI_LOGIN_APP&fun=getAll&"
				+ "_V_ID_ANDROID" +"="+ context.getPackageName() + "&"
				+ "Lingua=" + Locale.getDefault().getISO3Language().toUpperCase();
		// advertising
		remoteUrlAds = context.getResources().getString(R.string.indirizzo) + "advertisingapp.do?fun=getAll&sprq=FROMAPP"+"&"
				+ "_V_EMAIL"+"="+emailPrincipale+"&"
				+ "_V_ID_ANDROID"+"="+ context.getPackageName() + "&"
				+"Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&"
				+"IdDevice="+idDevice ;
		// advertising evento
		remoteUrlEventoAds = context.getResources().getString(R.string.indirizzo) + "advertisingevento.do?fun=getAll&sprq=FROMAPP"+"&"
				+ "_V_EMAIL"+"="+emailPrincipale+"&"
				+ "_V_ID_ANDROID"+"="+ context.getPackageName() + "&"
				+"Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() + "&"
				+"IdDevice="+idDevice+ "&"
				+ "_ID_EVENTO" +"="+ idCartella;
	
		// rolls del foto manager
		remoteUrlFotoManagerRollsEExp= context.getResources().getString(R.string.indirizzo) + "rollsfotomanager.do?"
				+ "fun=getAll&" + "_ID_EVENTO" +"="+ idCartella + "&"
				+ "EmailEvento="+emailPrincipale+"&"
				+ "EmailApp="+emailSecondaria+"&"
				+ "_V_ID_ANDROID" +"="+ context.getPackageName();
		
		//chat app
		
		remoteUrlContatti = context.getResources().getString(R.string.indirizzo) + "partecipantichat.do?"+
				"fun=getAll" +
				"&sprq=FROMAPP" +
				"&_ID_EVENTO="+idCartella +
				"&_EMAIL_MITTENTE="+emailPrincipale;
		// Ends with an empty DataConfronto= parameter, so any text appended to the returned string
		// becomes that parameter's value; getRemoteUrl returns it unchanged.
		remoteUrlNuoviMessaggi = context.getResources().getString(R.string.indirizzo) + "messaggichat.do?"+
				"fun=getAll" +
				"&sprq=FROMAPP" +
				"&_ID_EVENTO="+idCartella +
				"&_V_EMAIL_PROPRIETARIO="+emailPrincipale +
				"&DataConfronto=";

		remoteUrlStatoUtente = context.getResources().getString(R.string.indirizzo) + "partecipantichat.do?"+
				"fun=getOne" +
				"&_ID_EVENTO="+idCartella +
				"&_EMAIL="+emailPrincipale;

		// The chat write addresses differ from the reads by using fun=upd and carrying a
		// !nativeeditor_status of updated or inserted.
		remoteUrlCambioStato = context.getResources().getString(R.string.indirizzo) + "partecipantichat.do?"+
				"fun=upd" +
				"&!nativeeditor_status=updated" +
				"&_ID_EVENTO="+idCartella +
				"&_EMAIL="+emailPrincipale;
		
		remoteUrlInvioMessaggio = context.getResources().getString(R.string.indirizzo) + "messaggichat.do?"+
				"fun=upd" +
				"&!nativeeditor_status=inserted" +
				"&_ID_EVENTO="+idCartella +
				"&_EMAIL_MITTENTE="+emailPrincipale;

		// Carries _N_NON_LETTI=0 as a fixed value, together with the sender email and event id.
		remoteUrlLettoMessaggio = context.getResources().getString(R.string.indirizzo) + "partecipantichat.do?"+
				"fun=upd" +
				"&!nativeeditor_status=updated" +
				"&sprq=FROMAPP" +
				"&_ID_EVENTO="+idCartella +
				"&_EMAIL_MITTENTE="+emailPrincipale +
				"&_N_NON_LETTI=0";
		remoteUrlIstruzioniSurvey = context.getResources().getString(R.string.indirizzo) + "model.do?model=SURVEY_ISTRUZIONI&"
				+ "fun=getAll&" + "Lingua=" + Locale.getDefault().getISO3Language().toUpperCase() +"&"
				+ "_ID_EVENTO" +"="+ idCartella;
		// Takes the event id as IdEvento and the email as MailPartecipante, rather than the
		// _ID_EVENTO and _V_EMAIL names used elsewhere; getRemoteUrl appends _V_COD_SESSIONE to
		// it.
		remoteUrlTelevoter = context.getResources().getString(R.string.indirizzo) + "model.do?model=DOMANDE_VOTO&"
				+ "fun=getAll&" + "sprq=FROMAPP&IdDevice="+ idDevice +"&"
				+ "MailPartecipante="+ emailPrincipale+ "&"
				+ "IdEvento="+ idCartella;
		// The event release is keyed by _ID_EVENTO, while the app release on the next address is
		// keyed by the package name as _V_ID_ANDROID.
		remoteUrlLiberatoriaEvento = context.getResources().getString(R.string.indirizzo) + "model.do?model=LIBERATORIE_EVENTI&"
				+ "sprq=FROMAPP&"
				+ "fun=getOne&"
				+ "_ID_EVENTO" +"="+ idCartella;
		remoteUrlLiberatoriaApp = context.getResources().getString(R.string.indirizzo) + "model.do?model=LIBERATORIE_APP&"
				+ "sprq=FROMAPP&"
				+ "fun=getOne&"
				+ "_V_ID_ANDROID"+"="+ context.getPackageName();
		// creo gli indirizzi locali
		// lista degli espositori
		localUrlEspositori = "espositori_cat_" + idCartella + ".xml";
		// dati dell'evento
		localUrlHome = "evento_" + idCartella + ".xml";
		// Only appMULTI chooses the shared app file names here. Id 0, which took the app-level
		// remote branch above, gets info_tree_0.xml, info_list_0.xml and luoghi_0.xml instead.
		if (idCartella.equals("appMULTI")) {
			localUrlInformazioni = "info_app.xml";
			localUrlLuoghi = "luoghi_app.xml";
		}
		else {
			localUrlInformazioni = "info_tree_" + idCartella + ".xml";
			localUrlInformazioniList = "info_list_" + idCartella + ".xml";
			localUrlLuoghi = "luoghi_" + (idCartella) + ".xml";
		}
		localUrlMenu = "menu_" + idCartella + ".xml";
		localUrlProgramma = "programma_" + idCartella + ".xml";
		localUrlProgrammaCartaceo = "programma_cartaceo_" + idCartella + ".xml";
		localUrlProgrammaCartaceoZip = "programma_cartaceo_" + idCartella + ".xml.zip";
		localUrlEposter = "eposter_" + idCartella + ".xml";
		localUrlSurvey = "surveys_scaricate_" + idCartella + ".xml";
		localUrlCampiLoginEvento = "campi_login_" + idCartella + ".xml";
		localUrlCampiLoginApp = "campi_login_app_" + idCartella + ".xml";
		// This name and those below without idCartella are the same for every event, yet they are
		// still resolved inside the per-event directory built below.
		localUrlEventi = "elenco_eventi.xml";
		localUrlMULTIMenu = "menu_app.xml";
		localUrlMULTIApp = "dati_app.xml";
		localUrlMULTIInfo = "info_app.xml";
		localUrlMULTILuoghi = "luoghi_app.xml";
		// There is no separator before the id, so id 42 gives evento_lista42.xml.
		localUrlMULTIEventoLista = "evento_lista" + idCartella + ".xml";
		localUrlAds = "ads.xml";
		localUrlEventoAds = "ads_evento.xml";
		localUrlContatti="contatti.xml";
		localUrlStatoUtente = "stato_utente.xml";
		localUrlNuoviMessaggi="messaggi.xml";
		localUrlIstruzioniSurvey = "istruzioni_survey_" + idCartella + ".xml";
		// Assigned last, from the app's files dir plus idCartella; nothing in this class creates
		// the directory.
		path = new File(context.getFilesDir().getAbsolutePath() + File.separator + idCartella);
	}
	
	/**
	 * Returns the prebuilt address for a section name using case-sensitive equals. Several
	 * sections have alias names, such as EVENTI and LISTA_EVENTI, or MULTIMenu and MENU_APP.
	 */
	@Override
	public String getRemoteUrl(String sezione) {
		String url="";
		String parametri = "";
		// A section may carry one parameter after '#'. For example, TELEVOTER#S12 gives sezione
		// TELEVOTER and parametri S12, and so the address ends with &_V_COD_SESSIONE=S12. Because
		// the test is indexOf > 0, a '#' in first position is not treated as a separator, and any
		// text after a second '#' is dropped.
		if(sezione != null && sezione.indexOf("#") > 0) {
			String[] par = sezione.split("#");
			sezione = par[0];
			parametri = par[1];
		}
		// MULTIInfo and MULTILuoghi return the same fields as INFORMAZIONI and LUOGHI, whose
		// content already depends on whether the id is app-level.
		if (sezione.equals("ESPOSITORI"))
			url = remoteUrlEspositori;
		else if (sezione.equals("HOME"))
			url = remoteUrlHome;
		else if (sezione.equals("INFORMAZIONI"))
			url = remoteUrlInformazioni;
		else if (sezione.equals("INFORMAZIONI_LIST"))
			url = remoteUrlInformazioniList;
		else if (sezione.equals("LUOGHI"))
			url = remoteUrlLuoghi;
		else if (sezione.equals("MENU_EVENTO"))
			url = remoteUrlMenu;
		else if (sezione.equals("PROGRAMMA"))
			url = remoteUrlProgramma;
		else if (sezione.equals("EPOSTER"))
			url = remoteUrlEposter;
		else if (sezione.equals("CAMPI_LOGIN_EVENTO"))
			url = remoteUrlCampiLoginEvento;
		else if (sezione.equals("CAMPI_LOGIN_APP"))
			url = remoteUrlCampiLoginApp;
		else if (sezione.equals("EVENTI")
				|| sezione.equals("LISTA_EVENTI"))
			url = remoteUrlEventi;
		else if (sezione.equals("MULTIMenu")
				|| sezione.equals("MENU_APP"))
			url = remoteUrlMULTIMenu;
		else if (sezione.equals("MULTIApp")
				|| sezione.equals("DATI_APP"))
			url = remoteUrlMULTIApp;
		else if (sezione.equals("MULTIInfo")
				|| sezione.equals("INFORMAZIONI_APP"))
			url = remoteUrlInformazioni;
		else if (sezione.equals("MULTILuoghi")
				|| sezione.equals("LUOGHI_APP"))
			url = remoteUrlLuoghi;
		else if (sezione.equals("ITEM_EVENTO"))
			
			url = remoteUrlMULTIEventoLista;
		else if (sezione.equals("SURVEY"))
			url = remoteUrlSurvey;
		else if (sezione.equals("ADVERTISING_APP"))
			url = remoteUrlAds;
		else if (sezione.equals("ADVERTISING_EVENTO"))
			url = remoteUrlEventoAds;
		else if (sezione.equals("FOTO_MANAGER"))
			url = remoteUrlFotoManagerRollsEExp;
		else if (sezione.equals("CONTATTI"))
			url = remoteUrlContatti;
		else if (sezione.equals("STATO_UTENTE"))
			url = remoteUrlStatoUtente;
		else if (sezione.equals("CAMBIO_STATO"))
			url = remoteUrlCambioStato;
		else if (sezione.equals("RICEVI_MESSAGGI"))
			url = remoteUrlNuoviMessaggi;
		else if (sezione.equals("INVIA_MESSAGGIO"))
			url = remoteUrlInvioMessaggio;
		else if (sezione.equals("LETTO_MESSAGGIO"))
			url = remoteUrlLettoMessaggio;
		else if (sezione.equals("ISTRUZIONI_SURVEY"))
			url = remoteUrlIstruzioniSurvey;
		else if (sezione.equals("TELEVOTER"))
			url = remoteUrlTelevoter+ "&_V_COD_SESSIONE=" + parametri;
		else if (sezione.equals("PROGRAMMA_CARTACEO"))
			url = remoteUrlProgrammaCartaceo;
		else if (sezione.equals("PROGRAMMA_CARTACEO_ZIP"))
			url = remoteUrlProgrammaCartaceoZip;
		else if (sezione.equals("LIBERATORIA_EVENTO"))
			url = remoteUrlLiberatoriaEvento;
		else if (sezione.equals("LIBERATORIA_APP"))
			url = remoteUrlLiberatoriaApp;
		else
			// sezione non prevista: viene usata come percorso relativo all'indirizzo del server
			url = context.getResources().getString(
					R.string.indirizzo)+sezione;
		return url;
	}

	/**
	 * Maps the same section names to the cached XML file name. Any '#' parameter is discarded, so
	 * TELEVOTER#S12 is looked up as TELEVOTER, which has no entry here and comes back as the name
	 * TELEVOTER.
	 */
	public String getLocalUrl(String sezione) {
		String url="";
		if(sezione != null && sezione.indexOf("#") > 0) {
			String[] par = sezione.split("#");
			sezione = par[0];
			String parametri = par[1];
		}
		// Names with no local entry fall to the last branch and come back unchanged as the file
		// name. These include sections that only have a remote address, such as INVIA_MESSAGGIO,
		// CAMBIO_STATO, FOTO_MANAGER or LIBERATORIA_APP.
		if (sezione.equals("ESPOSITORI"))
			url = localUrlEspositori;
		else if (sezione.equals("HOME"))
			url = localUrlHome;
		else if (sezione.equals("ITEM_EVENTO"))
			url = localUrlMULTIEventoLista;
		else if (sezione.equals("INFORMAZIONI"))
			url = localUrlInformazioni;
		else if (sezione.equals("INFORMAZIONI_LIST"))
			url = localUrlInformazioniList;
		else if (sezione.equals("LUOGHI"))
			url = localUrlLuoghi;
		else if (sezione.equals("MENU_EVENTO"))
			url = localUrlMenu;
		else if (sezione.equals("PROGRAMMA"))
			url = localUrlProgramma;
		else if (sezione.equals("EPOSTER"))
			url = localUrlEposter;
		else if (sezione.equals("CAMPI_LOGIN_EVENTO"))
			url = localUrlCampiLoginEvento;
		else if (sezione.equals("CAMPI_LOGIN_APP"))
			url = localUrlCampiLoginApp;
		else if (sezione.equals("EVENTI")
				|| sezione.equals("LISTA_EVENTI"))
			url = localUrlEventi;
		else if (sezione.equals("MULTIMenu")
				|| sezione.equals("MENU_APP"))
			url = localUrlMULTIMenu;
		else if (sezione.equals("MULTIApp")
				|| sezione.equals("DATI_APP"))
			url = localUrlMULTIApp;
		else if (sezione.equals("MULTIInfo")
				|| sezione.equals("INFORMAZIONI_APP"))
			url = localUrlMULTIInfo;
		else if (sezione.equals("MULTILuoghi")
				|| sezione.equals("LUOGHI_APP"))
			url = localUrlMULTILuoghi;
		else if (sezione.equals("SURVEY"))
			url = localUrlSurvey;
		else if (sezione.equals("ADVERTISING_APP"))
			url = localUrlAds;
		else if (sezione.equals("ADVERTISING_EVENTO"))
			url = localUrlEventoAds;
		else if (sezione.equals("CONTATTI"))
			url = localUrlContatti;
		else if (sezione.equals("STATO_UTENTE"))
			url = localUrlStatoUtente;
		else if (sezione.equals("RICEVI_MESSAGGI"))
			url = localUrlNuoviMessaggi;
		else if (sezione.equals("ISTRUZIONI_SURVEY"))
			url = localUrlIstruzioniSurvey;
		else if (sezione.equals("PROGRAMMA_CARTACEO"))
			url = localUrlProgrammaCartaceo;
		else if (sezione.equals("PROGRAMMA_CARTACEO_ZIP"))
			url = localUrlProgrammaCartaceoZip;
		else
			url = sezione;
		return url;
	}

	/**
	 * Resolves a section to filesDir/<idCartella>/<local name>; for example, PROGRAMMA with id 42
	 * gives .../42/programma_42.xml. A null section skips the lookup and returns null.
	 */
	@Override
	public File getFileForSezione(String sezione) {
		// file locale memorizzato per sezione
		File f = null;
		try {
			if (sezione != null) {
				f = new File(path, getLocalUrl(sezione));
			}
		} catch (NullPointerException e) {
			// new File with a null child name throws NullPointerException, as happens for
			// INFORMAZIONI_LIST under appMULTI; the exception goes to
			// ContainerActivity.handleException and null is returned.
			ContainerActivity.handleException(e);
		}
		return f;
	}
	
}
