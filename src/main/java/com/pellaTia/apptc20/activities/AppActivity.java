/*
 * Main screen of the multi-event app, which works as a sequence of asynchronous loads. onCreate
 * loads the "MULTIApp" settings through FileFinder: colors and help go to SharedPreferences and
 * the action bar, and the banner, poster and sponsor images are loaded. The "ADVERTISING_APP" ads
 * are fetched through OnlineFinder, and the side menu is filled either straight away or once
 * AdsActivity returns RESULT_OK. Menu clicks and push notifications both reach
 * onFragmentItemSelected or the notification helpers, which place fragments into one or two panes
 * depending on the layout. A push receiver, the data-change listener and a 10-second sponsor
 * rotation are active only between onResume and onPause.
 */
package com.pellaTia.apptc20.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.adapter.MenuAdapter;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.AlertDialogBuilder;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.MenuDinamicoSceltaSelezionata;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.fragments.HomeFragment;
import com.pellaTia.apptc20.fragments.InformazioniCategorieFragment;
import com.pellaTia.apptc20.fragments.InformazioniDettaglioFragment;
import com.pellaTia.apptc20.fragments.LuoghiMappaFragment;
import com.pellaTia.apptc20.fragments.LuoghiSpecificaFragment;
import com.pellaTia.apptc20.fragments.PhotoPager2;
import com.pellaTia.apptc20.fragments.PlanFragment;
import com.pellaTia.apptc20.fragments.PlayerFragment;
import com.pellaTia.apptc20.fragments.SectionFragment;
import com.pellaTia.apptc20.interfaces.BannerActivity;
import com.pellaTia.apptc20.notifiche_push.PrimaryBroadcastReceiver;
import com.pellaTia.apptc20.utils.GestoreClickListaMultiEvento;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Activity con il menù dinamico dentro, specifica per l'appMULTI; gestisce anche le notifiche push ricevute.
 *
 */
public class AppActivity extends Activity implements OnRowSelectedListener, BannerActivity, SezioneCambiataListener, HomeFragment.OnDatiPressedListener{
	
	/**
	 * Created in onCreate on the UI thread, so the sponsor runnable it posts also runs on the UI
	 * thread.
	 */
	private Handler timerSponsorHandler;
	private Runnable timerSponsorRunnable;
	/**
	 * Filled by the sponsor FileFinder callbacks in riempiImmagini, in the order the downloads
	 * complete rather than resource order.
	 */
	private ArrayList<Bitmap> sponsorList= new ArrayList<Bitmap>();
	private ImageView sponsor;
	/**
	 * Index of the next sponsor bitmap; the modulo in the runnable keeps it in [0, size), and
	 * onResume resets it to 0.
	 */
	private int start=0;
	/**
	 * Absolute paths under filesDir/appMULTI/, set in riempiImmagini; they are public static so
	 * other classes can read the last poster and banner paths.
	 */
	public static String locandinaLocation;
	public static String bannerLocation;
	/**
	 * Parsed in applicaImpostazioni and read directly by MenuListFragment when it builds the
	 * options menu; they stay 0 until settings have been applied.
	 */
	private int coloreSfondo;
	private int coloreTesti;
	private ImageView banner;
	/**
	 * Code from the settings file, passed to AlertDialogBuilder in onDatiPressed; it is null until
	 * settings load.
	 */
	private String codApp;
	/**
	 * Push receiver registered in onResume and unregistered in onPause, so notifications are
	 * handled here only while the activity is in the foreground.
	 */
	final PrimaryBroadcastReceiver mBroadcastReceiver = new PrimaryBroadcastReceiver() {

		@Override
		public void lanciaFragment(Bundle notificaBund) {
			// Routing is decided by "idEvento": a bundle without it is shown in this activity, and
			// one carrying, for example, idEvento "12" is forwarded to PreLoginActivity.
			if(notificaBund.getString("idEvento", null)==null){
				mostraNotificadaPrimary(notificaBund);
			}
			else{
				mandaNotificaAEvento(notificaBund);
			}			
		}

		// Returns true unconditionally for this activity.
		@Override
		public boolean controllaNonEssereInChat() {
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Converts the pixel size to dp; for example, 2560x1600 px at density 2.0 gives 1280x800
		// dp and locks the screen to landscape.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float density = dm.density;
		float dpHeight = dm.heightPixels / density;
		float dpWidth = dm.widthPixels / density;
		Math.min(dpWidth, dpHeight);

		// Only an exact 1280x800 dp match, in either orientation, forces landscape.
		if ((dpHeight == 1280 && dpWidth == 800)
				|| (dpWidth == 1280 && dpHeight == 800))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(R.layout.app_activity);
		// Seeds the notification center with the stored email, or "NO_LOGIN" when none has been
		// saved.
		CentraleNotificheDatiCambiati.getInstance(this).setEmail(getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE).getString("com.pellaTia.apptc20.EMAILappMULTI", "NO_LOGIN"));
		// Both loads are asynchronous, so their callbacks may finish in either order.
		scaricaImpostazioni();
		downloadAds();
		timerSponsorHandler=new Handler();
		// Each tick shows sponsorList[start], matches the sponsor height to the banner and
		// advances start; for example, with 3 bitmaps and start 2 it shows index 2 and wraps start
		// to 0.
		timerSponsorRunnable=new Runnable() {
			
			@Override
			public void run() {
				int num=sponsorList.size();
				if(num!=0){
					sponsor.setImageBitmap(sponsorList.get(start));
					RelativeLayout.LayoutParams par=(RelativeLayout.LayoutParams)sponsor.getLayoutParams();
					// Keeps the sponsor strip the same height as the banner, which is measured at
					// the time of the tick.
					par.height=banner.getHeight();
					sponsor.setLayoutParams(par);
					start=(start+1)%num;
				}
				// Reschedules even when the list is empty, so the loop keeps running until onPause
				// removes the callback.
				timerSponsorHandler.postDelayed(this, 10000);
			}
		};
	}
	
	/**
	 * Mostra la notifica ricevuta tramite gli extra dell'intent
	 */
	private void mostraNotifica(){
		// Builds the detail fragment from the launching intent's extras, passing the "url" extra
		// on as the "nomeFile" argument.
		InformazioniDettaglioFragment dettaglio=new InformazioniDettaglioFragment();
		Bundle argos=new Bundle();
		argos.putString("_V_CORPO", getIntent().getStringExtra("_V_CORPO"));
		argos.putString("idInfo", getIntent().getStringExtra("idInfo"));
		argos.putCharSequence("titolo_actionbar", getIntent().getStringExtra("titolo_actionbar"));
		argos.putString("nomeFile", getIntent().getStringExtra("url"));
		dettaglio.setArguments(argos);
		InformazioniCategorieFragment catInfoFrag=new InformazioniCategorieFragment();
		final FragmentManager fm=getFragmentManager();
		FragmentTransaction ft=fm.beginTransaction();
		// When the deviceName resource lacks "PHONE", the two-pane layout is used: categories go
		// in fragment_container and the detail in fragment_container2.
		if(!getResources().getString(R.string.deviceName).contains("PHONE")){
			ft.replace(R.id.fragment_container, catInfoFrag);
			ft.replace(R.id.fragment_container2, dettaglio);
		}
		else{
			ft.replace(R.id.fragment_container, dettaglio);
		}
		// The back-stack entry is named after the category fragment class, even on phones where
		// only the detail is added.
		ft.addToBackStack(catInfoFrag.getClass().getName()).commit();		
		// Removing "ids" stops riempiLista and refreshContent, which both check that extra, from
		// reopening the same notification on the next menu load.
		getIntent().removeExtra("ids");
	}
	
	/**
	 * Same pane layout as mostraNotifica, but the received push bundle is used directly as the
	 * detail fragment's arguments.
	 */
	private void mostraNotificadaPrimary(Bundle notificaBund){
		InformazioniDettaglioFragment dettaglio=new InformazioniDettaglioFragment();
		dettaglio.setArguments(notificaBund);
		InformazioniCategorieFragment catInfoFrag=new InformazioniCategorieFragment();
		final FragmentManager fm=getFragmentManager();		
		FragmentTransaction ft=fm.beginTransaction();
		if(!getResources().getString(R.string.deviceName).contains("PHONE")){
			ft.replace(R.id.fragment_container, catInfoFrag);
			ft.replace(R.id.fragment_container2, dettaglio);
		}
		else{
			ft.replace(R.id.fragment_container, dettaglio);
		}
		ft.addToBackStack(catInfoFrag.getClass().getName()).commit();
	}

	/**
	 * Inoltra la notifica di un evento alla PreLoginActivity
	 */
	private void mandaNotificaAEvento(Bundle notificaBund){
		// Copies the event extras, forwarding "nomeFile" as "imgUrl". The "idInfo" branch wins
		// over "mailMittente", and with neither key present only "idEvento" is sent.
		Bundle extras=notificaBund;
		Intent i=new Intent(this, PreLoginActivity.class);
		i.putExtra("idEvento", extras.getString("idEvento"));
		if(extras.containsKey("idInfo")){
			i.putExtra("ids", extras.getStringArray("ids"));
			i.putExtra("titolo_actionbar", extras.getString("titolo_actionbar"));
			i.putExtra("_V_CORPO", extras.getString("_V_CORPO"));
			i.putExtra("idInfo", extras.getString("idInfo"));
			i.putExtra("imgUrl", extras.getString("nomeFile"));
		}
		else if(extras.containsKey("mailMittente")){
			i.putExtra("mailMittente", extras.getString("mailMittente"));
		}
		startActivity(i);
	}

	/**
	 * Undoes each registration made in onResume; unregistering a receiver that was never
	 * registered throws IllegalArgumentException, so the two methods must stay paired.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the push receiver.
		unregisterReceiver(mBroadcastReceiver);
		CentraleNotificheDatiCambiati.getInstance(this).pause();
		CentraleNotificheDatiCambiati.getInstance(this).removeListener(this);
		// Stops the sponsor loop; otherwise it would keep reposting itself in the background.
		timerSponsorHandler.removeCallbacks(timerSponsorRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The action is the package name plus ".GOT_PUSH"; priority 2 sets this receiver's place
		// among ordered-broadcast receivers.
		IntentFilter filter = new IntentFilter(getApplication().getPackageName() + ".GOT_PUSH");
		filter.setPriority(2);
		registerReceiver(mBroadcastReceiver, filter);
		CentraleNotificheDatiCambiati.getInstance(this).resume();
		CentraleNotificheDatiCambiati.getInstance(this).addListener(this);
		SharedPreferences prefs = getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Records "appMULTI" as the current event id; commit writes synchronously.
		editor.putString("com.pellaTia.apptc20.ID_EVENTO", "appMULTI");
		editor.commit();
		// Restarts the rotation: index 0 is shown now, and the first tick 10 s later shows index 0
		// again before advancing to 1.
		start=0;
		if(sponsorList.size()!=0)
			sponsor.setImageBitmap(sponsorList.get(start));
		timerSponsorHandler.postDelayed(timerSponsorRunnable, 10000);
	}

	
	/**
	 * Loads "MULTIApp", then applies settings and images; a null result is ignored. It runs again
	 * whenever the DATI_APP section changes.
	 */
	private void scaricaImpostazioni(){
		new FileFinder(AppActivity.this){
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if(result!=null){
					try {
						WauXMLDomParser wxdp=new WauXMLDomParser(new FileInputStream(result));
						// Order matters here: applicaImpostazioni sets coloreSfondo before
						// riempiImmagini uses it for the banner background. Missing nodes or bad
						// colors throw, and the error ends up in handleException.
						applicaImpostazioni(wxdp);
						riempiImmagini(wxdp);
					} catch (Exception e) {
						ContainerActivity.handleException(e);
					}
				}
			}
		}.execute(new String[]{"MULTIApp"});
	}
	
	
	/**
	 * Help is shown once. If HAHELP is stored and VISTOHELPAPP is false, the dialog is shown. If
	 * HAHELP is not stored, the "_F_HELP" node decides: "1" stores HAHELP true and shows the
	 * dialog. The colors and the app code are then stored and applied to the action bar.
	 */
	private void applicaImpostazioni(WauXMLDomParser wxdp){		
		SharedPreferences prefs=getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();		
		// Starts from the stored flag and becomes true once mostraHelpApp runs; it is written back
		// below.
		Boolean vistoHelp=prefs.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false);
		if(prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)){
			if(!prefs.getBoolean("com.pellaTia.apptc20.VISTOHELPAPP", false))
				vistoHelp=mostraHelpApp("0");
		}
		else{
			Node helpNode=wxdp.getDirectChild("_F_HELP");
			if(helpNode!=null){
				String help=helpNode.getTextContent();
				editor.putBoolean("com.pellaTia.apptc20.HAHELP", "1".equalsIgnoreCase(help));
				if("1".equals(help)){
					vistoHelp=mostraHelpApp("0");
				}
			}
		}
		// Color.parseColor accepts forms such as "#FF0000" (red) and throws
		// IllegalArgumentException on anything else.
		coloreTesti=Color.parseColor(wxdp.getDirectChild("_COLORE_PRINCIPALE").getTextContent());
		coloreSfondo=Color.parseColor(wxdp.getDirectChild("_COLORE_SECONDARIO").getTextContent());
		codApp=wxdp.getDirectChild("_COD_APP").getTextContent();
		editor.putString("com.pellaTia.apptc20.COD_APP", codApp);
		editor.putInt("com.pellaTia.apptc20.SFONDOappMULTI", coloreSfondo);
		editor.putInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", coloreTesti);
		editor.putBoolean("com.pellaTia.apptc20.VISTOHELPAPP", vistoHelp);
		editor.commit();
		String titolo=getResources().getString(R.string.app_name);
		ColorDrawable color=new ColorDrawable(coloreSfondo);
		getActionBar().setBackgroundDrawable(color);
		// Looks up the platform's own action bar title view so its text color can be set;
		// getIdentifier returns 0 when no such id exists.
		int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
		TextView abTitle = ((TextView)findViewById(titleId));
		abTitle.setTextColor(coloreTesti);
		getActionBar().setTitle(titolo);		
	}
	
	/**
	 * Opens the START_APP help dialog and always returns true, so callers record the help as seen.
	 */
	private boolean mostraHelpApp(String idEvento){		
		GestoreHelp.creaDialogHelp(idEvento, this, "START_APP", "1");
		return true;
	}
	
	/**
	 * Reads each resource item and chooses its role by substrings of its id. "LOCANDINA" marks the
	 * poster, which is used only when a second pane exists. deviceName or deviceName2 without
	 * "SPONSOR" marks the banner. deviceName with "SPONSOR" marks a sponsor entry. One id can
	 * match more than one branch.
	 */
	private void riempiImmagini(WauXMLDomParser parser) throws ParserConfigurationException, SAXException, IOException{
		banner= (ImageView) findViewById(R.id.header);
		banner.setBackgroundColor(coloreSfondo);
		// Non-null only in layouts that have the second pane; it decides whether the poster is
		// loaded at all.
		FrameLayout fCont2=(FrameLayout) findViewById(R.id.fragment_container2);
		WauXMLDomParser parserRisorse=new WauXMLDomParser(parser.getDirectChildChildNodes("Resources"), null, null, null);
		for(int i=0;i<parserRisorse.getItemsLength();i++){		

			String id=parserRisorse.getItemIdByIndex(i);
			if(id.contains("LOCANDINA")){
				if(fCont2!=null){		
					//locandina
					String url=Html.fromHtml((parserRisorse.getChildWithName(parserRisorse.getItem(id),"Src").getTextContent())).toString();
					locandinaLocation=getFilesDir().getAbsolutePath()+File.separator+"appMULTI"+File.separator+url;
					new FileFinder(AppActivity.this){
						@SuppressLint("NewApi")
						@SuppressWarnings("deprecation")
						@Override
						protected void onPostExecute(File result) {
							super.onPostExecute(result);
							if(result!=null){
								Bitmap myBitmap=BitmapFactory.decodeFile(result.getAbsolutePath());
								((ImageView)findViewById(R.id.fragment_container2_img)).setImageBitmap(myBitmap);	
							}
						}
					}.execute(new String[]{url});					
				}
			}
			// The banner accepts both device-name resources, while the sponsor check below matches
			// only deviceName.
			if((id.contains(getResources().getString(R.string.deviceName))||id.contains(getResources().getString(R.string.deviceName2))) && !id.contains("SPONSOR")){
				//banner
				String url=Html.fromHtml((parserRisorse.getChildWithName(parserRisorse.getItem(id),"Src").getTextContent())).toString();
				bannerLocation=getFilesDir().getAbsolutePath()+File.separator+"appMULTI"+File.separator+url;
				new FileFinder(AppActivity.this){
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if(result!=null){
							Bitmap myBitmap= BitmapFactory.decodeFile(result.getAbsolutePath());
							banner.setImageBitmap(myBitmap);
						}
					}
				}.execute(new String[]{url});
			}
			if((id.contains(getResources().getString(R.string.deviceName))) && id.contains("SPONSOR")){
				//sponsor
				String url=Html.fromHtml((parserRisorse.getChildWithName(parserRisorse.getItem(id),"Src").getTextContent())).toString();
				new FileFinder(AppActivity.this){
					@Override
					protected void onPostExecute(File result) {
						super.onPostExecute(result);
						if(result!=null){
							Bitmap myBitmap= BitmapFactory.decodeFile(result.getAbsolutePath());
							// Added whenever a download completes; the rotation picks the new
							// bitmap up on its next tick.
							sponsorList.add(myBitmap);
						}
					}
				}.execute(new String[]{url});				
			}
		}
		// Assigned after the loop; the FileFinder callbacks that fill sponsorList run later on the
		// UI thread, and the runnable touches sponsor only when the list is non-empty.
		sponsor=(ImageView) findViewById(R.id.sponsor);
	}
	
	/**
	 * Riempie la lista dei sidebar
	 */
	private void riempiLista(){

		// The side menu is a MenuListFragment, which shares the activity's colors and
		// fragment routing.
		final ListFragment menuList=new MenuListFragment();		

		// Loads "MULTIMenu", binds the "Titolo" field to the title view through MenuAdapter and
		// shows the list. A null result makes the FileInputStream constructor throw
		// NullPointerException, which lands in handleException.
		new FileFinder(AppActivity.this){
			@Override
			@SuppressLint("UseSparseArrays")
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				try{
					WauXMLDomParser menuParser=new WauXMLDomParser(new FileInputStream(result));
					HashMap<Integer, String> map=new HashMap<Integer, String>();						
					map.put(R.id.menu_multi_list_item_title, "Titolo");
					MenuAdapter menuAdapter = new MenuAdapter(AppActivity.this,R.layout.menu_multi_list_item,map,menuParser,false);
					menuList.setListAdapter(menuAdapter);
					// The cast selects the Integer overload, so oldId is null: the list replaces
					// fragment_container without a back-stack entry.
					onFragmentItemSelected(menuList, (Integer)null);
					// A launching intent that carries "ids" came from a notification, so its
					// detail is opened over the menu.
					String[] ids=AppActivity.this.getIntent().getStringArrayExtra("ids");
					if(ids!=null){
						mostraNotifica();
					}
				}
				catch(Exception e){
					ContainerActivity.handleException(e);
				}
			}
		}.execute(new String[]{"MULTIMenu"});
	}


	/**
	 * Gestisce la transizione tra i frammenti a seconda di quanto sia grande il dispositivo, e del contenuto
	 */
	@SuppressLint("UseValueOf")
	@Override
	public void onFragmentItemSelected(Fragment fragment, Integer oldId) {

		if(oldId!=null)
			getFragmentManager().findFragmentById(oldId);

		// The classes are compared exactly, so subclasses do not match. These full-screen types go
		// to fragment_container0 when the layout has it, otherwise to fragment_container, each
		// with a back-stack entry.
		if(fragment.getClass().equals(HomeFragment.class) || fragment.getClass().equals(PhotoPager2.class)
				|| fragment.getClass().equals(PlayerFragment.class)){
			if(findViewById(R.id.fragment_container0)!=null){
				getFragmentManager().beginTransaction().replace(R.id.fragment_container0, fragment).addToBackStack(fragment.getClass().getName()).commit();
			}
			else{
				getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(fragment.getClass().getName()).commit();
			}
		}
		else if(new Integer(R.id.fragment_container).equals(oldId)){
			// This is a pick from the list pane: on two-pane layouts the fragment goes to the
			// detail pane, and on phones it replaces the list.
			if(findViewById(R.id.fragment_container2)!=null){
				// Only the first fill of an empty detail pane is stacked, so repeated picks
				// replace the detail without piling up back entries.
				if(getFragmentManager().findFragmentById(R.id.fragment_container2)==null){
					getFragmentManager().beginTransaction().replace(R.id.fragment_container2, fragment).addToBackStack(fragment.getClass().getName()).commit();		 			
				}
				else{
					getFragmentManager().beginTransaction().replace(R.id.fragment_container2, fragment).commit();		
				}
			}
			else{
				getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(fragment.getClass().getName()).commit();		
			}
		}

		else if(new Integer(R.id.fragment_container2).equals(oldId)){

			// This is a pick from inside the detail pane. The current detail moves to the list
			// pane and the new fragment takes the detail pane. Map, plan and specific-place
			// fragments are excluded and are simply replaced.
			Fragment oldFrag=getFragmentManager().findFragmentById(oldId);
			if(!oldFrag.getClass().equals(LuoghiMappaFragment.class) && !oldFrag.getClass().equals(PlanFragment.class) && !oldFrag.getClass().equals(LuoghiSpecificaFragment.class)){
				// A fragment instance cannot be re-added to another container, so a fresh copy is
				// built from its saved state and arguments; newInstance needs a public no-argument
				// constructor.
				Fragment.SavedState savedState = getFragmentManager().saveFragmentInstanceState(oldFrag);
				Fragment oldCopy;
				try {
					oldCopy = oldFrag.getClass().newInstance();
					oldCopy.setInitialSavedState(savedState);
					Bundle bundle = oldFrag.getArguments(); 
					oldCopy.setArguments(bundle);

					// Only direct subclasses of BasicFragment or SectionFragment get the DOM
					// parser handed over to the copy.
					if (oldFrag.getClass().getSuperclass()==BasicFragment.class){
						((BasicFragment)oldCopy).setDomParser(((BasicFragment)oldFrag).getDomParser());
					}
					else if(oldFrag.getClass().getSuperclass()==SectionFragment.class){		
						((SectionFragment)oldCopy).setDomParser(((SectionFragment)oldFrag).getDomParser());
					}
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// setCustomAnimations affects the operations that follow it, so the detail
					// pane slides with the full-size animations and the list pane with the small
					// ones.
					ft.setCustomAnimations(R.anim.slide_in,R.anim.slide_out);
					ft.replace(R.id.fragment_container2, fragment);
					ft.setCustomAnimations(R.anim.silde_in_small, R.anim.slide_out_small);
					ft.replace(R.id.fragment_container, oldCopy);
					ft.addToBackStack(fragment.getClass().getName());
					ft.commit();
				} catch (Exception e) {
					ContainerActivity.handleException(e);
				}
			}
			else{
				getFragmentManager().beginTransaction().replace(R.id.fragment_container2, fragment).addToBackStack(fragment.getClass().getName()).commit();
			}
		}
		else if(oldId==null){
			// Initial placement of the menu list; it is not stacked, so Back does not return to an
			// empty container.
			getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
		}


	}

	/**
	 * Gives the sponsor and the banner the same visibility value, for example View.GONE.
	 */
	@Override
	public void setSponsorVisibility(int caso) {
		sponsor.setVisibility(caso);
		banner.setVisibility(caso);
	}

	
	@Override
	public void setDrawerVisibility(int caso) {
	 	
	}

	
	@Override
	public int getSponsorVisibility() {
		// The banner's visibility stands for both, since setSponsorVisibility always sets them
		// together.
		return banner.getVisibility();
	}

	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		// Arrives only while registered, that is between onResume and onPause. DATI_APP reloads
		// settings and images, and MENU_APP reloads the menu.
		if(Sezione.TipoSezione.DATI_APP==tipo){
			scaricaImpostazioni();
		}
		if(Sezione.TipoSezione.MENU_APP==tipo){
			riempiLista();
		}
	}

	@Override
	public void onDatiPressed(Boolean apriActivity) {
		// Builds the personal-data dialog with the app code; apriActivity is passed through
		// unchanged.
		AlertDialog dialog=new AlertDialogBuilder(AppActivity.this, true ,codApp, apriActivity, null).create();
		// The soft keyboard opens together with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.show();	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			// The result comes from AdsActivity: RESULT_OK goes on to fill the menu, while
			// RESULT_CANCELED, which is also what Back returns by default, closes this activity.
			if(resultCode==RESULT_OK){
				 riempiLista();
			}
			else if(resultCode==RESULT_CANCELED){				
				finish();
			}
	}
	
	/**
	 * Scarica gli ADS per la pagina.
	 */
	private void downloadAds(){
		// Fetches the ads, keeps only items for item "-1" whose _D_INIZIO/_D_FINE window passes
		// filterTwoDates, and starts AdsActivity if any remain; otherwise it fills the menu
		// directly.
		new OnlineFinder(this){
			@Override
			protected void onPostExecute(File result) {
				super.onPostExecute(result);
				if(result!=null){
					try {
						WauXMLDomParser adsParser=new WauXMLDomParser(new FileInputStream(result));	
						adsParser.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", "-1");
						if(adsParser.getItemsLength()>0){							
							Intent intent = new Intent(AppActivity.this,AdsActivity.class);
							intent.putExtra("item", "-1");
							intent.putExtra("tipo", "ADVERTISING_APP");
							AppActivity.this.startActivityForResult(intent,0);
						}
						else{
							riempiLista();
						}
					}
					catch(Exception e) {
						// On a parse failure the file is deleted, and the menu is not filled in
						// this path.
						result.delete();
						ContainerActivity.handleException(e);
					}				
				}
				else{
					// With no download result, the only way out is an OK button that finishes the
					// activity.
					AlertDialog popup = new AlertDialog.Builder(AppActivity.this).setNeutralButton(AppActivity.this.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppActivity.this.finish();
						}
					}).setMessage(AppActivity.this.getString(R.string.errore_download)).create();
					popup.show();
				}
			}
		}.execute(new String[]{"ADVERTISING_APP"});
	}	

	/**
	 * Menu laterale: public static, since the framework refuses to add an anonymous fragment;
	 * it reaches the activity through getActivity().
	 */
	public static class MenuListFragment extends ListFragment {
		/**
		 * Set in onAttach; the personal-data button calls it.
		 */
		private HomeFragment.OnDatiPressedListener dListener;
		private GestoreClickListaMultiEvento gestore;
		private Menu menu_2;
		protected SwipeRefreshLayout mSwipeRefreshLayout;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				// The cast makes attaching fail unless the host implements OnDatiPressedListener;
				// the rethrown exception names the host.
				dListener = (HomeFragment.OnDatiPressedListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement OnDatiPressedListener");
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {

			menu_2=menu;
			inflater.inflate(R.menu.actionbar_menu, menu);
			SharedPreferences prefs=getActivity().getSharedPreferences("com.pellaTia.apptc20", MODE_PRIVATE);
			
			// The personal-data button is shown unless nascondiDatiPersonali is true. It is styled
			// with the host's colors, which are 0 until settings load, and a click opens the data
			// dialog with apriActivity true.
			if(!prefs.getBoolean("com.pellaTia.apptc20.appMULTI.nascondiDatiPersonali", false)){
				MenuItem item=menu.findItem(R.id.btn_section);				
				item.setActionView(R.layout.action_bar_section_btn);		
				item.getActionView().setBackgroundColor(((AppActivity) getActivity()).coloreSfondo);
				((Button)item.getActionView()).setTextColor(((AppActivity) getActivity()).coloreTesti);
				((Button)item.getActionView()).setText(getResources().getString(R.string.dati_personali));
				((Button)item.getActionView()).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dListener.onDatiPressed(true);			
					}
				});		
			}
			MenuItem help=menu.findItem(R.id.btn_help);
			Drawable dr = getResources().getDrawable(R.drawable.help);
			// mutate gives this icon its own state, so the color filter does not tint other users
			// of the same drawable.
			dr = dr.mutate();
			dr.setColorFilter(((AppActivity) getActivity()).coloreTesti,PorterDuff.Mode.SRC_IN);
			help.setIcon(dr);
			// The help icon is visible only when HAHELP is stored; returning false leaves the
			// click to other handlers as well.
			if(prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)){
				help.setVisible(true);
				help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {					
					@Override
					public boolean onMenuItemClick(MenuItem clickedItem) {
						GestoreHelp.creaDialogHelp("0", getActivity(), "START_APP", "1");
						return false;
					}
				});
			}
			else{
				help.setVisible(false);
			}				
			super.onCreateOptionsMenu(menu, inflater);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// Needed so the framework calls onCreateOptionsMenu for this fragment.
			setHasOptionsMenu(true);
			View view=null;
			view = inflater.inflate(R.layout.sectionlist_layout, null);

			mSwipeRefreshLayout = (SwipeRefreshLayout) view
					.findViewById(R.id.swiperefresh);
			mSwipeRefreshLayout.setColorScheme(R.color.grigino,
					R.color.grigione, android.R.color.background_dark,
					R.color.grigione);

			// Pull-to-refresh follows getRefreshingEnabled, which subclasses can override.
			mSwipeRefreshLayout.setEnabled(getRefreshingEnabled());

			mSwipeRefreshLayout
			.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {

					refreshContent();
					Log.d("SECTION_FRAGMENT", "on refresh");
				}
			});
			return view;
		}

		protected boolean getRefreshingEnabled(){
			return true;
		}
		/**
		 * Re-commits this list into fragment_container through the oldId == null branch.
		 */
		private void seleziona(){
			((AppActivity) getActivity()).onFragmentItemSelected(this, (Integer)null);
		}

		protected void refreshContent(){
			// Deletes the cached menu images and then their folder, because File.delete removes
			// only empty directories. It then downloads "MULTIMenu" again and rebuilds the adapter
			// the same way riempiLista does.
			File dir=new File(getActivity().getFilesDir().getAbsolutePath()+File.separator+"appMULTI"+File.separator+"immaginiMenu");
			if(dir.isDirectory()){
				File[] lista=dir.listFiles();
				for(File immagine:lista){
					immagine.delete();
				}
			}
			dir.delete();
			new OnlineFinder(((AppActivity) getActivity())){
				@Override
				@SuppressLint("UseSparseArrays")
				protected void onPostExecute(File result) {
					super.onPostExecute(result);
					try{
						WauXMLDomParser menuParser=new WauXMLDomParser(new FileInputStream(result));
						HashMap<Integer, String> map=new HashMap<Integer, String>();						
						map.put(R.id.menu_multi_list_item_title, "Titolo");
						MenuAdapter menuAdapter = new MenuAdapter(((AppActivity) getActivity()),R.layout.menu_multi_list_item,map,menuParser,false);
						setListAdapter(menuAdapter);
						// Re-places the list and, as in riempiLista, reopens a pending
						// notification.
						seleziona();
						String[] ids=((AppActivity) getActivity()).getIntent().getStringArrayExtra("ids");
						if(ids!=null){
							((AppActivity) getActivity()).mostraNotifica();
						}
					}
					catch(Exception e){
						ContainerActivity.handleException(e);		
					}
					// Stops the spinner after both success and failure.
					mSwipeRefreshLayout.setRefreshing(false);
				}

			}.execute(new String[]{"MULTIMenu"});			
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Menu clicks go through GestoreClickListaMultiEvento, which reports the chosen
			// fragment. It is routed with oldId fragment_container, taking the list-pane branch of
			// onFragmentItemSelected.
			MenuDinamicoSceltaSelezionata sceltoFrag=new MenuDinamicoSceltaSelezionata() {

				@Override
				public void onSceltoFrammento(Fragment frag) {						
					((AppActivity) getActivity()).onFragmentItemSelected(frag, R.id.fragment_container);
				}
			};
			gestore=new GestoreClickListaMultiEvento(sceltoFrag, ((AppActivity) getActivity()), this);
			getListView().setOnItemClickListener(gestore);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// When an activity started by the click handler returns, the waiting flag is cleared
			// and the pending click is replayed; parsing errors are only printed.
			gestore.setAspettaUtente(false);
			try {
				gestore.faiClick(); 
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
