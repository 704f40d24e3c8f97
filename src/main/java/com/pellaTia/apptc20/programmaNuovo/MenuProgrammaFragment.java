/*
 * Shows the event programme's menu of buttons and a search bar, and loads the programme XML on a
 * background thread into a ProgrammaParserHandler held in the parser field. The XML is taken from
 * its cached file; if that is missing, it is unpacked from a cached or downloaded zip; if that
 * also fails, it is fetched directly from its remote URL and cached. Button clicks poll until
 * parser is set and then open the matching list or grid fragment through the host's
 * OnRowSelectedListener. The search bar runs Searcher over the parsed data, feeding suggestions as
 * the user types and opening a results list on submit. The static aggiornaParser flag and the
 * data-change notification centre both trigger a reload.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.fragments.BasicFragment;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MenuProgrammaFragment extends BasicFragment implements
		SezioneCambiataListener {

	/**
	 * Indeterminate progress dialog shown while a click waits for parsing; the same instance is
	 * reused while it is still showing, so repeated polls do not stack dialogs.
	 */
	private ProgressDialog pDial;
	/**
	 * Host activity, cast in onAttach; every navigation from this menu and from the search goes
	 * through it.
	 */
	protected OnRowSelectedListener mCallback;
	Menu menuAttivo;
	private Boolean mostraHelp = false;
	private String idEvento;
	private SharedPreferences prefs;
	private int coloreS, coloreP;
	View vistaAttiva;
	/**
	 * Static, so it is shared by every instance: aggiornaParser sets it, and the next onResume of
	 * any instance reloads and clears it.
	 */
	static boolean daAggiornare = false;

	// ///////////////////////////////////////////////
	// DATI CHE VENGONO SETTATI DA FUORI
	NodeList pulsanti, coloriBottoni;
	public void setColoriBottoni(NodeList coloriBottoni) {
		this.coloriBottoni = coloriBottoni;
	}
	public void setPulsanti(NodeList pulsanti) {
		this.pulsanti = pulsanti;
	}

	// ///////////////////////////////////////////////

	// La lista e' null finche il parsing non ha finito il loro lavoro
	private ProgrammaParserHandler parser;

	/**
	 * Fails fast with a descriptive ClassCastException when the host activity cannot receive the
	 * fragments this menu opens.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRowSelectedListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i("ONSTART", "ONSTART");
	}

	/**
	 * Reads the theme colours and the help flag, then starts the first load so parsing can run
	 * while the view is built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("ONCREATE", "ONCREATE");
		prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20",
				Activity.MODE_PRIVATE);
		idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO",
				null);
		// Looks up the per-event colour first, then the shared appMULTI colour, then the platform
		// light background. For example, with idEvento "42" the key is
		// "com.pellaTia.apptc20.SFONDO42"; with a null idEvento, string concatenation yields the
		// key suffix "null".
		coloreS = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
						getResources().getColor(android.R.color.background_light)));
		coloreP = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
				prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
						getResources().getColor(android.R.color.background_light)));
		// Requires arguments to be set on the fragment; "hahelp" is only one of the two conditions
		// checked before the help button is shown.
		mostraHelp = this.getArguments().getBoolean("hahelp", false);
		setHasOptionsMenu(true);

		downloadProgramma();
	}

	/**
	 * Clearing parser before reloading makes any click wait for the new data rather than use the
	 * old one.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (daAggiornare == true) {
			parser = null;
			downloadProgramma();
			daAggiornare = false;
		}
		// Registration is paired with the removal in onPause, so change notifications only arrive
		// while the fragment is resumed.
		CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(
				this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CentraleNotificheDatiCambiati.getInstance(getActivity())
				.removeListener(this);
	}

	/**
	 * Runs the download and parse off the main thread; parser stays null until
	 * staticDownloadProgramma returns, which is what click and the search listeners test for.
	 */
	private void downloadProgramma() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				parser = staticDownloadProgramma(getActivity());
			}
		}).start();
	}

	/**
	 * Never returns null: on success it returns the parsed handler, and on any exception it
	 * returns an empty handler with its error flag set.
	 */
	private static ProgrammaParserHandler staticDownloadProgramma(Activity activity) {
		ProgrammaParserHandler parser;
		InputStream inputStream = null;
		OutputStream outStream = null;
		XmlUrlCreator urlCreator = new XmlUrlCreator(activity);

		try {
			Log.i("TempoParser", "Iniziato");
			// The cached XML wins over any download, so a reload reparses the existing file
			// whenever it is present.
			File mFile = urlCreator.getFileForSezione("PROGRAMMA_CARTACEO");
			if (mFile.exists()) {
				inputStream = new FileInputStream(mFile);
			} else {
				// Tries the zip route first, which writes the XML file as a side effect; the
				// existence check is repeated afterwards to see whether that worked.
				lookForProgrammaZip(urlCreator);
				if (mFile.exists()) {
					inputStream = new FileInputStream(mFile);
				} else {
					inputStream = new URL(urlCreator
							.getRemoteUrl("PROGRAMMA_CARTACEO"))
							.openStream();
					// Streams the remote XML into the cache file in 1024-byte chunks, then reopens
					// it from disk so parsing always reads the local copy.
					outStream = new FileOutputStream(mFile);
					byte data[] = new byte[1024];
					int count;
					while ((count = inputStream.read(data)) != -1) {
						outStream.write(data, 0, count);
					}
					inputStream.close();
					inputStream = new FileInputStream(mFile);
				}
			}

			parser = parsaProgramma(inputStream);

			// Asks the host activity to rebuild its options menu, which reruns onCreateOptionsMenu
			// and therefore creaRicerca.
			activity.invalidateOptionsMenu();
			Log.i("TempoParser", "Finito");

		} catch (Exception e) {
			ContainerActivity.handleException(e);
			parser = new ProgrammaParserHandler();
			parser.setErrore(true);
			// Deletes the cached XML after a failure, so the next attempt does not parse the same
			// file again and goes back to the zip or the network.
			File mFile = urlCreator.getFileForSezione("PROGRAMMA_CARTACEO");
			if (mFile.exists()) {
				mFile.delete();
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return parser;
	}

	// Questo metodo scarica lo zip del programma e
	// ne ritorna l' InputStream.
	// Dovrebbe essere chiamato solo se bisogna scaricare lo .zip.
	public static InputStream downloadZip(XmlUrlCreator urlCreator, File zipFile) {
		InputStream toRet;
		OutputStream outStream = null;

		try {
			InputStream is = new URL(
					urlCreator.getRemoteUrl("PROGRAMMA_CARTACEO_ZIP"))
					.openStream();
			outStream = new FileOutputStream(zipFile);

			byte data[] = new byte[1024];
			int count;
			while ((count = is.read(data)) != -1) {
				outStream.write(data, 0, count);
			}
			is.close();

			toRet = new FileInputStream(zipFile);
		} catch (IOException e) {
			toRet = null;
			zipFile.delete();
			e.printStackTrace();
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return toRet;
	}

	/**
	 * Extracts only the first entry of the zip, whatever its name, into the programme XML file,
	 * replacing any existing content; IO errors are reported to ContainerActivity and not
	 * rethrown.
	 */
	public static void unzipProgramma(InputStream is, XmlUrlCreator urlCreator) {
		OutputStream outStream = null;
		FileOutputStream fout = null;
		ZipInputStream zis = null;
		File mFile = urlCreator.getFileForSezione("PROGRAMMA_CARTACEO");
		try {
			zis = new ZipInputStream(new BufferedInputStream(is));
			// Positions the stream at the first entry; later entries are never read.
			zis.getNextEntry();

			byte[] buffer = new byte[1024];

			fout = new FileOutputStream(mFile);

			// reading and writing
			int count;
			while ((count = zis.read(buffer)) != -1) {
				fout.write(buffer, 0, count);
			}

			zis.closeEntry();
		} catch (IOException e) {
			ContainerActivity.handleException(e);
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Prefers a zip already on disk and downloads one only when none exists, then unpacks it into
	 * the XML cache file.
	 */
	public static void lookForProgrammaZip(XmlUrlCreator urlCreator) {
		InputStream is = null;

		File zipFile = urlCreator.getFileForSezione("PROGRAMMA_CARTACEO_ZIP");

		try {
			if (zipFile.exists()) {
				is = new FileInputStream(zipFile);
			} else {
				is = downloadZip(urlCreator, zipFile);
			}

			unzipProgramma(is, urlCreator);
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// Scarica il file zip, lo spacchetta
	// e poi chiama staticDownloadProgramma()

	public static ProgrammaParserHandler scaricaProgramma(Activity activity) {
		InputStream is;
		ProgrammaParserHandler p;
		XmlUrlCreator urlCreator = new XmlUrlCreator(activity);

		is = downloadZip(urlCreator,
				urlCreator.getFileForSezione("PROGRAMMA_CARTACEO_ZIP"));

		unzipProgramma(is, urlCreator);

		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		p = staticDownloadProgramma(activity);

		return p;
	}

	/**
	 * Parser, SAX and IO exceptions propagate to the caller; the error flag is set to false only
	 * after the whole document has parsed.
	 */
	public static ProgrammaParserHandler parsaProgramma(InputStream inputStream)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();

		XMLReader xr = sp.getXMLReader();
		try {
			// Disables external general and parameter entities so the document cannot pull in
			// outside resources; a parser that lacks these features continues with its defaults.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// il parser potrebbe non supportare queste feature
		}

		ProgrammaParserHandler myExampleHandler = new ProgrammaParserHandler();
		xr.setContentHandler(myExampleHandler);

		xr.parse(new InputSource(inputStream));

		myExampleHandler.setErrore(false);

		return myExampleHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the button layout is added later in onViewCreated.
		View view = inflater.inflate(R.layout.programma_menu_layout, null);
		Log.i("ONCREATEVIEW", "ONCREATEVIEW");

		return view;
	}

	/**
	 * Works on the main thread. The runnable reposts itself every 10 ms while parser is null, so a
	 * click made before loading finishes is served once the data arrives.
	 */
	private void click(final View v) {
		// Questo runnable riprova finche' la lista non e' stata caricata,
		// poi apre il fragment scelto.
		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {

				if (parser == null) {
					handler.postDelayed(this, 10);
					if (pDial == null || !pDial.isShowing()) {
						pDial = new ProgressDialog(getActivity());
						pDial.setIndeterminate(true);
						pDial.show();
					}
				} else {
					// getErrore returns a Boolean, so both a null flag and true fall through to
					// the error toast.
					if (parser.getErrore() != null && parser.getErrore() == false) {
						if (pDial != null && pDial.isShowing()) {
							pDial.dismiss();
						}
						// The view tag selects the destination by prefix. The ORARIO and SALA
						// fragments receive the data under the key "parser", while the others
						// receive it under "programma"; every destination gets the tag1 argument
						// from this fragment.
						if (((String) v.getTag()).startsWith("ORARIO")) {
							ListaSessioniFragment newFrag = new ListaSessioniFragment();
							Bundle args = new Bundle();
							args.putSerializable("parser", parser);
							args.putString("tag1", MenuProgrammaFragment.this
									.getArguments().getString("tag1"));
							newFrag.setArguments(args);
							mCallback.onFragmentItemSelected(newFrag, getId());
						} else if (((String) v.getTag())
								.startsWith("SALA")) {
							ListaSaleFragment newFrag = new ListaSaleFragment();
							Bundle args = new Bundle();
							args.putSerializable("parser", parser);
							args.putString("tag1", MenuProgrammaFragment.this
									.getArguments().getString("tag1"));
							newFrag.setArguments(args);
							mCallback.onFragmentItemSelected(newFrag, getId());
						} else if (((String) v.getTag())
								.startsWith("SINOTTICO")) {
							SinotticoNuovoFragment newFrag = new SinotticoNuovoFragment();
							Bundle args = new Bundle();
							args.putSerializable("programma", parser);
							args.putString("tag1", MenuProgrammaFragment.this
									.getArguments().getString("tag1"));
							newFrag.setArguments(args);
							mCallback.onFragmentItemSelected(newFrag, getId());
						} else if (((String) v.getTag()).startsWith("TAG")) {
							// Expects tags of the form "TAG <value>"; for "TAG cardio", tag2
							// becomes "cardio". "LISTA_TAG" does not start with "TAG", so it
							// reaches its own branch.
							String tag2 = ((String) v.getTag()).split(" ")[1];
							SinotticoNuovoFragment newFrag = new SinotticoNuovoFragment();
							Bundle args = new Bundle();
							args.putSerializable("programma", parser);
							args.putString("tag1", MenuProgrammaFragment.this
									.getArguments().getString("tag1"));
							args.putString("tag2", tag2);
							newFrag.setArguments(args);
							mCallback.onFragmentItemSelected(newFrag, getId());
						} else if (((String) v.getTag())
								.startsWith("LISTA_TAG")) {
							ListaTagFragment newFrag = new ListaTagFragment();
							Bundle args = new Bundle();
							args.putSerializable("programma", parser);
							args.putString("tag1", MenuProgrammaFragment.this
									.getArguments().getString("tag1"));
							newFrag.setArguments(args);
							mCallback.onFragmentItemSelected(newFrag, getId());
						} else if (((String) v.getTag())
								.startsWith("FACULTY")) {
							ListaPersoneFragment newFrag = new ListaPersoneFragment();
							Bundle args = new Bundle();
							args.putSerializable("programma", parser);
							args.putString("tag1", MenuProgrammaFragment.this
									.getArguments().getString("tag1"));
							newFrag.setArguments(args);
							mCallback.onFragmentItemSelected(newFrag, getId());
						} else if (((String) v.getTag()).startsWith("AGENDA")) {
							RelazioniPreferiteFragment newFrag = new RelazioniPreferiteFragment();
							Bundle args = new Bundle();
							args.putSerializable("programma", parser);
							args.putString("tag1", MenuProgrammaFragment.this
									.getArguments().getString("tag1"));
							newFrag.setArguments(args);
							mCallback.onFragmentItemSelected(newFrag, getId());
						}
					} else {
						if (pDial != null && pDial.isShowing()) {
							pDial.dismiss();
						}
						Toast.makeText(getActivity(), "C'\u00e8 stato un errore",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		};
		// Posting with zero delay runs the first check on the next message-loop pass rather than
		// inside the click callback.
		handler.postDelayed(runnable, 0);
	}

	/**
	 * pulsanti and coloriBottoni must be set through their setters before the view is created.
	 * Each generated button calls click with its own view, whose tag drives the navigation; any
	 * failure while building is reported and leaves the scroll view empty.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ScrollView s = (ScrollView) view.findViewById(R.id.button_container);

		try {
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					click(v);

				}
			};

			LinearLayout l = new MenuProgrammaViewCreator(getActivity(),
					coloriBottoni, coloreP, coloreS, s, true, false).creaLayout(pulsanti,
					listener);

			s.addView(l);
		} catch (Exception e1) {
			ContainerActivity.handleException(e1);
		}
	}

	// Fill the menu
	@Override
	public void onCreateOptionsMenu(Menu menu1, MenuInflater inflater) {
		inflater.inflate(R.menu.programma_actionbar_menu, menu1);
		if (prefs == null) {
			prefs = this.getActivity().getSharedPreferences(
					"com.pellaTia.apptc20", Activity.MODE_PRIVATE);
		}

		// Passes the parser value held at this moment; the search listeners keep that value until
		// the menu is rebuilt.
		creaRicerca(menu1, getActivity(), coloreP, coloreS, parser,
				MenuProgrammaFragment.this, mCallback);

		this.menuAttivo = menu1;

		// The help button shows the section's help only when the section has one.
		MenuItem help = menu1.findItem(R.id.btn_help);
		// The help item needs both the "hahelp" argument and the stored HAHELP preference;
		// otherwise it is hidden.
		if (mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false)) {
			help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					GestoreHelp.creaDialogHelp(idEvento, getActivity(), "PROGRAMMA_CARTACEO", "1");
					return false;
				}
			});
		} else {
			help.setVisible(false);
		}

		super.onCreateOptionsMenu(menu1, inflater);
	}

	/**
	 * Static so other fragments can reuse it with their own parser and fragment; frag must carry a
	 * tag1 argument, which scopes every search.
	 */
	public static void creaRicerca(final Menu menu, final Context context, int coloreP,
			int coloreS, final ProgrammaParserHandler parser, final Fragment frag,
			final OnRowSelectedListener mCallback) {
		SearchManager manager = (SearchManager) context
				.getSystemService(Context.SEARCH_SERVICE);

		final SearchView search = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		search.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		search.setSearchableInfo(manager
				.getSearchableInfo(((Activity) context).getComponentName()));
		// Recolours every TextView inside the SearchView with the main colour, including its query
		// field.
		Collection<TextView> textViews = findChildrenByClass(search,
				TextView.class);
		for (TextView textView : textViews) {
			textView.setTextColor(coloreP);
		}

		new ArrayList<String>();
		search.setActivated(false);

		Drawable searchDrawable = context.getResources().getDrawable(
				android.R.drawable.ic_menu_search);
		// MULTIPLY tints the stock search icon toward the main colour.
		searchDrawable.setColorFilter(coloreP, PorterDuff.Mode.MULTIPLY);
		menu.findItem(R.id.action_search).setIcon(searchDrawable);
		// A large maximum width lets the expanded field fill the action bar together with the
		// MATCH_PARENT layout params.
		search.setMaxWidth(5000);

		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {

				if (parser != null) {

					menu.findItem(R.id.action_search).collapseActionView();

					// Searcher.find returns five lists in a fixed order (sessions, talks, rooms,
					// people, tags), which map to the bundle keys below; the results screen opens
					// only if at least one list is non-empty.
					ArrayList<String>[] finalResult = Searcher.find(parser,
							query,
							(String) frag.getArguments().get("tag1"), null);

					if (finalResult[0].size() + finalResult[1].size()
							+ finalResult[2].size() + finalResult[3].size()
							+ finalResult[4].size() != 0) {
						TrovatiListFragment newFrag = new TrovatiListFragment();
						Bundle args = new Bundle();
						args.putSerializable("parser", parser);
						args.putStringArrayList("sessioni",
								finalResult[0]);
						args.putStringArrayList("relazioni",
								finalResult[1]);
						args.putStringArrayList("sale", finalResult[2]);
						args.putStringArrayList("persone",
								finalResult[3]);
						args.putStringArrayList("tags", finalResult[4]);
						args.putString(
								"tag1",
								frag.getArguments().getString(
										"tag1"));
						newFrag.setArguments(args);
						mCallback.onFragmentItemSelected(newFrag, frag.getId());
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle(context.getResources().getString(
								R.string.norisultatiricerca));
						builder.setNeutralButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (dialog != null) {
											dialog.cancel();
										}
									}
								});

						builder.create();
						builder.show();
					}
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// With no parser yet, the search view is collapsed and the user is told the data
				// is not ready, instead of the search being run.
				if (parser != null) {
					ArrayList<String>[] risultati = Searcher.find(parser,
							newText,
							(String) frag.getArguments().get("tag1"), null);
					loadHistory((Activity) context, newText, risultati, menu,
							parser);
				} else {
					menu.findItem(R.id.action_search).collapseActionView();
					Toast.makeText(context, "Dati non ancora pronti",
							Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
		search.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

			// Both select and click put the suggestion text into the query with submit set to
			// true, which runs onQueryTextSubmit.
			@Override
			public boolean onSuggestionSelect(int position) {
				SuggestionAdapter adattatore = (SuggestionAdapter) search.getSuggestionsAdapter();
				String valore = adattatore.getTextItem(position);
				search.setQuery(valore, true);
				return true;
			}

			@Override
			public boolean onSuggestionClick(int position) {
				SuggestionAdapter adattatore = (SuggestionAdapter) search.getSuggestionsAdapter();
				String valore = adattatore.getTextItem(position);
				search.setQuery(valore, true);
				return true;
			}

		});
	}

	private static <V extends View> Collection<V> findChildrenByClass(
			ViewGroup viewGroup, Class<V> clazz) {

		return gatherChildrenByClass(viewGroup, clazz, new ArrayList<V>());

	}

	/**
	 * Depth-first walk that adds a matching child before descending into it, so a matching
	 * ViewGroup and its matching descendants are all collected into the one shared collection.
	 */
	private static <V extends View> Collection<V> gatherChildrenByClass(
			ViewGroup viewGroup, Class<V> clazz, Collection<V> childrenFound) {

		for (int i = 0; i < viewGroup.getChildCount(); i++) {

			final View child = viewGroup.getChildAt(i);

			if (clazz.isAssignableFrom(child.getClass())) {
				childrenFound.add((V) child);
			}

			if (child instanceof ViewGroup) {
				gatherChildrenByClass((ViewGroup) child, clazz, childrenFound);
			}

		}

		return childrenFound;

	}

	/**
	 * Flattens all five result lists into one cursor in list order. "_id" is the index within each
	 * list, so ids repeat across categories; for example, the first session and the first room
	 * both get 0. The array temp is reused for every row.
	 */
	public static void loadHistory(Activity activity, String query,
			ArrayList<String>[] risultati, Menu menu, ProgrammaParserHandler parser) {

		String[] columns = new String[] { "_id", "text" };
		Object[] temp = new Object[] { 0, "default" };

		MatrixCursor cursor = new MatrixCursor(columns);

		for (int i = 0; i < risultati.length; i++) {
			for (int j = 0; j < risultati[i].size(); j++) {
				temp[0] = j;
				temp[1] = risultati[i].get(j);
				cursor.addRow(temp);
			}
		}

		SearchManager systemService = (SearchManager) activity
				.getSystemService(Context.SEARCH_SERVICE);
		final SearchView search = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();

		// The adapter also gets the per-category lists and the parser, which it uses in
		// getTextItem to return the text for a suggestion position.
		search.setSuggestionsAdapter(new SuggestionAdapter(activity, cursor,
				risultati, parser));

	}

	/**
	 * Reloads through the same path as onCreate, so a cached XML file, if present, is reparsed;
	 * parser keeps its old value until the new result is assigned.
	 */
	@Override
	public void onSezioneCambiata(Sezione.TipoSezione tipo) {
		if (tipo == Sezione.TipoSezione.PROGRAMMA_CARTACEO) {
			downloadProgramma();
		}
	}

	/**
	 * Only sets the static flag; the reload happens at the next onResume.
	 */
	public static void aggiornaParser() {
		daAggiornare = true;
	}
}
