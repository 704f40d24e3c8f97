/*
 * Shows an event's home screen: it finds the HOME data file, parses its XML and reveals only the
 * rows (title, venue, dates, website, category, description, poster) whose tags hold text. Clicks
 * on the venue and website rows open map or web screens through the host activity. The host must
 * implement both OnDatiPressedListener and OnRowSelectedListener, which onAttach enforces. Colors,
 * hashtag and event id come from shared preferences in onCreate and drive the action bar items
 * built in onCreateOptionsMenu, whose personal data button also depends on a flag set while
 * filling the view. While resumed, the fragment is registered for section change notifications and
 * reloads its data when the HOME section changes.
 */
package com.pellaTia.apptc20.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.AppActivity;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati;
import com.pellaTia.apptc20.datafetch.SezioneCambiataListener;
import com.pellaTia.apptc20.dialogs.GestoreHelp;
import com.pellaTia.apptc20.drawerLeft.Sezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.LinkExtractor;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The lint suppressions cover the SimpleDateFormat instances built without a locale in fillView
 * and the locale-less toLowerCase used on the website link.
 */
@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class HomeFragment extends BasicFragment implements SezioneCambiataListener
{
    // Root of the inflated layout; fillView and its asynchronous callbacks look up every row
    // through it, so it must be set in onCreateView before trovaDati runs.
    private View view;
    // Event id read from preferences; it is appended to preference keys to pick per-event values
    // and is used as a folder name for the cached poster. It is empty when no id is stored.
    private String idEvento;
    private ImageView locandina;
    // verdino is the background color and verdone the main color of the personal data button;
    // verdone also tints the help icon. Each falls back first to the shared multi-event key and
    // then to a system color, and those system colors act as "not configured" markers in
    // onCreateOptionsMenu.
    private int verdino, verdone;

    // Twitter hashtag for the current event; when it is empty, the Twitter menu item is hidden.
    private String hashtag;

    // Action bar title captured at creation and restored on every resume, so the title shown by
    // another screen does not stay here.
    private String actionbarTitle;

    // Host activity seen as the receiver of personal data button presses; set in onAttach.
    private OnDatiPressedListener dListener;

    // Host activity seen as the navigator that receives the map and web fragments opened from this
    // screen.
    private OnRowSelectedListener mCallback;

    // Loaded lazily in onCreate, and again in onCreateOptionsMenu in case the menu is built before
    // it is set.
    private SharedPreferences prefs;

    // Set from outside through setMostraHelp; the help item is shown only when this is true and
    // the event preferences also report that help exists.
    private boolean mostraHelp = false;

    private Menu menu_2;

    // Set from the event data in fillView and read when the options menu is built; false keeps the
    // personal data button visible.
    private boolean nascondiDatiPersonali = false;

    // Both casts run here so a host missing either interface fails at once, with a message naming
    // the interface, rather than at the first click.
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            dListener = (OnDatiPressedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnDatiPressedListener");
        }

        try
        {
            mCallback = (OnRowSelectedListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnRowSelectedListener");
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // The current title is saved before this screen changes anything, so onResume can put it
        // back.
        actionbarTitle = (String) getActivity().getActionBar().getTitle();
        setHasOptionsMenu(true);
        if(prefs == null)
            prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // The event id must be read first because the color and hashtag keys below are built from
        // it.
        idEvento = prefs.getString("com.pellaTia.apptc20.ID_EVENTO", "");
        // Lookup order for each color: the per-event key, then the multi-event key, then a system
        // color. With no stored value, verdino ends up equal to the transparent color.
        verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI", getResources().getColor(android.R.color.transparent)));
        verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI", getResources().getColor(android.R.color.background_dark)));
        hashtag = prefs.getString("com.pellaTia.apptc20.HASHTAG" + idEvento, "");
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // INFLATE THE LAYOUT FOR THIS FRAGMENT
        view = inflater.inflate(R.layout.fragment_home, container, false);

        // The data is loaded asynchronously, so the rows stay hidden until fillView runs.
        trovaDati();

        // RETURN THE INFLATED LAYOUT FOR THIS FRAGMENT
        return view;
    }

    // Looks up the HOME data file off the UI thread and fills the view when it is found. Also
    // called again by onSezioneCambiata to refresh the screen.
    private void trovaDati()
    {
        new FileFinder(getActivity())
        {

            @Override
            protected void onPostExecute(File result)
            {
                super.onPostExecute(result);
                // A null result means no data file was found. The dialog is built only while the
                // fragment is still attached, because getActivity is null after detaching.
                if (result != null)
                {
                    fillView(result);
                }
                else if (getActivity() != null)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("").setMessage(R.string.no_data);
                    builder.create();
                    builder.show();
                }
            }

        }.execute("HOME");
    }

    // Reads the event XML and fills each row. A row is made visible only when its tag has text, so
    // rows missing from the data keep their layout visibility. Any exception (file, XML, date
    // parsing) is caught at the end and printed, so whatever was filled before the failure stays
    // on screen.
    private void fillView(File result)
    {
        try
        {

            if (result != null)
            {
                final WauXMLDomParser xdp = new WauXMLDomParser(new FileInputStream(result), "data");
                TextView tv = (TextView) view.findViewById(R.id.home_evento_title);
                // Converting through Html.fromHtml and then toString drops the markup and decodes
                // entities, leaving plain text for the title.
                tv.setText(Html.fromHtml(
                        (xdp.getTagWithName("_TITOLO_EVENTO") != null ? xdp
                                .getTagWithName("_TITOLO_EVENTO").getTextContent() : ""))
                        .toString());

                // The menu is rebuilt on the next frame, which may come after this fill (until then
                // it is the previous screen's), so the flag is kept for onCreateOptionsMenu and the
                // menu is rebuilt. When the flag tag is missing, "0" is passed, so the personal data
                // button is shown by default.
                nascondiDatiPersonali = StringUtils
                        .string2logic((xdp.getTagWithName("_F_NASCONDI_DP") != null ? xdp
                                .getTagWithName("_F_NASCONDI_DP").getTextContent() : "0"));
                getActivity().invalidateOptionsMenu();

                Node sedeNode = xdp
                        .getTagWithName("Sede");
                // Stays empty when the Sede tag or its _TITOLO child is missing, which keeps the
                // venue row hidden.
                String testoSede = "";
                if (sedeNode != null)
                {
                    if (xdp.getChildWithName(sedeNode, "_TITOLO") != null)
                        testoSede = xdp
                                .getChildWithName(
                                        xdp.getTagWithName("Sede"),
                                        "_TITOLO").getTextContent();
                    else
                        testoSede = "";
                }
                if (!"".equals(testoSede))
                {
                    ((LinearLayout) view.findViewById(R.id.home_sede)).setVisibility(View.VISIBLE);

                    TextView tvSede = ((TextView) view.findViewById(R.id.home_sede_subtitle));
                    tvSede.setText(Html.fromHtml(testoSede));
                    // The parser is captured as final so the click can read the venue fields
                    // later, when the user taps the row.
                    view.findViewById(R.id.home_sede).setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // Builds a map with a single marker for the venue. The array slots
                            // keep the order the map screen reads: title, address, description,
                            // phone, web, email, event id, place id, external link flag, logo's
                            // subject id, photo list URL.
                            HashMap<LatLng, String[]> markersMap = new HashMap<LatLng, String[]>();
                            // Eleven slots, filled in the order given above. Slots 9 and 10 are
                            // filled further down, after the photo URL and subject id are read.
                            String[] infoMarker = new String[11];
                            infoMarker[0] = (xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_TITOLO") != null ? xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_TITOLO").getTextContent() : "");

                            infoMarker[1] = (xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_INDIRIZZO") != null ? xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_INDIRIZZO").getTextContent() : "");

                            infoMarker[2] = (xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_DESCRIZIONE") != null ? xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_DESCRIZIONE").getTextContent() : "");
                            infoMarker[3] = (xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_TELEFONO") != null ? xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_TELEFONO").getTextContent() : "");
                            infoMarker[4] = (xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_WEB") != null ? xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_WEB").getTextContent() : "");
                            infoMarker[5] = (xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_EMAIL") != null ? xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_EMAIL").getTextContent() : "");
                            infoMarker[6] = (xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_ID_EVENTO") != null ? xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_ID_EVENTO").getTextContent() : "");
                            infoMarker[7] = (xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_ID_LUOGO") != null ? xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_ID_LUOGO").getTextContent() : "");
                            infoMarker[8] = (xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_F_LINK_ESTERNI") != null ? xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_F_LINK_ESTERNI").getTextContent() : "");
                            // The first comma-separated value of _POSIZIONE is taken as longitude
                            // and the second as latitude. For example, "12.5,41.9" gives longitude
                            // 12.5 and latitude 41.9.
                            String[] latlong = xdp
                                    .getChildWithName(
                                            xdp.getTagWithName("Sede"),
                                            "_POSIZIONE").getTextContent().split(",");
                            Double longitude = Double.parseDouble(latlong[0]);
                            Double latitude = Double.parseDouble(latlong[1]);
                            final LatLng pos = new LatLng(latitude, longitude);
                            // The same position is passed both as the center and as the venue
                            // position, so the map opens on this single marker.
                            LatLng posSede = pos;

                            markersMap.put(pos, infoMarker);
                            LuoghiMappaFragment frag;
                            frag = LuoghiMappaFragment.newInstance(markersMap, pos, posSede);
                            Bundle bundle = new Bundle();
                            String urlFoto = Html
                                    .fromHtml(
                                            (xdp.getChildWithName(
                                                    xdp.getTagWithName("Sede"),
                                                    "FotoURL") != null ? xdp
                                                    .getChildWithName(
                                                            xdp.getTagWithName("Sede"),
                                                            "FotoURL").getTextContent() : ""))
                                    .toString();
                            String idPco = Html.fromHtml(
                                    (xdp.getTagWithName("_ID_PCO") != null ? xdp
                                            .getTagWithName("_ID_PCO").getTextContent() : ""))
                                    .toString();
                            bundle.putString("FotoURL", urlFoto);
                            bundle.putString("idSoggetto", idPco);
                            // The array is already in the map, and the map holds a reference to
                            // the same array, so these assignments still reach the marker data.
                            infoMarker[9] = idPco;
                            infoMarker[10] = urlFoto;
                            bundle.putString("idEvento", idEvento);

                            frag.setArguments(bundle);
                            // The host swaps in the map fragment, and this fragment's id tells it
                            // which container is being replaced.
                            mCallback.onFragmentItemSelected(frag, getId());

                        }
                    });
                }

                // Stored timestamps in yyyy-MM-dd HH:mm:ss form are shown as dd/MM/yyyy, with the
                // time part dropped.
                DateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DateFormat to = new SimpleDateFormat("dd/MM/yyyy");

                String inizio = Html.fromHtml(
                        (xdp.getTagWithName("_D_INIZIO") != null ? xdp
                                .getTagWithName("_D_INIZIO").getTextContent() : "")).toString();
                // An empty value is left as it is, because parsing an empty string would throw.
                if (inizio.length() > 0)
                    inizio = to.format(from.parse(inizio));

                String fine = Html.fromHtml(
                        (xdp.getTagWithName("_D_FINE") != null ? xdp
                                .getTagWithName("_D_FINE").getTextContent() : "")).toString();
                if (fine.length() > 0)
                    fine = to.format(from.parse(fine));
                // The row appears if either date exists, so a missing one shows as blank text next
                // to "Dal" or "al".
                if (!"".equals(inizio) || !"".equals(fine))
                {
                    ((LinearLayout) view.findViewById(R.id.home_giorni)).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.home_giorni_subtitle)).setText("Dal " + inizio + " al "
                            + fine);
                }

                // WEB
                TextView sito = ((TextView) view.findViewById(R.id.home_web_subtitle));
                // The raw _URL text may hold markup; it is shown through Html.fromHtml, and the
                // link to open is pulled out of it on click.
                String sitoText = xdp.getTagWithName("_URL") != null ? xdp.getTagWithName("_URL").getTextContent()
                        : "";
                String fLinkEsterni = xdp.getTagWithName("_F_LINK_ESTERNI") != null ? xdp.getTagWithName(
                        "_F_LINK_ESTERNI").getTextContent() : "";
                if (!"".equals(sitoText))
                {
                    ((LinearLayout) view.findViewById(R.id.home_web)).setVisibility(View.VISIBLE);
                    sito.setText(Html.fromHtml(sitoText));
                    final String sitoUrl = sitoText;
                    final String linkEsterniCopy = fLinkEsterni;
                    view.findViewById(R.id.home_web).setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Only the first link found in the text is opened.
                            List<String> elenco = LinkExtractor.extractLinks(sitoUrl);
                            String[] elencoStrings = elenco.toArray(new String[0]);
                            String url = elencoStrings[0];
                            if (!url.toLowerCase().startsWith("http"))
                            {
                                url = "http://" + url;
                            }
                            // A missing, empty or "0" external link flag keeps the page inside the
                            // app; any other value hands it to an external browser.
                            if (linkEsterniCopy == null || "".equals(linkEsterniCopy) || "0".equals(linkEsterniCopy))
                            {
                                WebPageFragment newFrag = new WebPageFragment(url);
                                mCallback.onFragmentItemSelected(newFrag, getId());
                            }
                            else
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                        }
                    });
                }

                // CATEGORIA
                String categoriaText = xdp.getTagWithName("_V_DESCRIZIONE_CATEGORIA") != null ? xdp.getTagWithName(
                        "_V_DESCRIZIONE_CATEGORIA").getTextContent() : "";
                if (!"".equals(categoriaText))
                {
                    ((LinearLayout) view.findViewById(R.id.home_categoria)).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.home_categoria_subtitle)).setText(Html.fromHtml(categoriaText));
                }
                // INFO
                String infoText = xdp.getTagWithName("_DESCRIZIONE_ESTESA") != null ? xdp.getTagWithName(
                        "_DESCRIZIONE_ESTESA").getTextContent() : "";

                if (!"".equals(infoText))
                {
                    ((LinearLayout) view.findViewById(R.id.home_info)).setVisibility(View.VISIBLE);
                    ((TextView) view.findViewById(R.id.home_info_subtitle))
                            .setText(Html.fromHtml(WauXMLDomParser.escapePredefinedEntities(infoText)));
                }
                locandina = (ImageView) view.findViewById(R.id.locandina);
                // The poster view is optional, so layouts without it skip the image lookup
                // entirely.
                if (locandina != null)
                {
                    Spanned url = null;
                    NodeList risorse = xdp.getTagWithName("RisorseEvento").getChildNodes();
                    if (risorse != null)
                    {
                        // The first resource whose item id contains "LOCANDINA" supplies the
                        // poster source; later matches are ignored.
                        for (int i = 0; i < risorse.getLength(); i++)
                        {
                            if (xdp.getItemId(risorse.item(i)).contains("LOCANDINA"))
                            {
                                url = Html.fromHtml(xdp.getChildWithName(risorse.item(i), "Src").getTextContent());
                                break;
                            }
                        }
                    }
                    // The poster is searched for with two arguments: the cached file under the
                    // event folder and the remote address formed from the base address resource
                    // plus the resource's Src. Its callback receives the file, or null.
                    new FileFinder(getActivity())
                    {
                        @Override
                        protected void onPostExecute(File objFile)
                        {
                            super.onPostExecute(objFile);
                            if (objFile != null)
                            {
                                Bitmap myBitmap = BitmapFactory.decodeFile(objFile.getAbsolutePath());
                                // A file that exists but does not decode as a bitmap falls back to
                                // the default poster stored at AppActivity.locandinaLocation, as
                                // does a missing file.
                                if (myBitmap == null)
                                {
                                    myBitmap = BitmapFactory.decodeFile(AppActivity.locandinaLocation);
                                }
                                locandina.setImageBitmap(myBitmap);
                            }
                            else
                            {
                                Bitmap myBitmap = BitmapFactory.decodeFile(AppActivity.locandinaLocation);
                                locandina.setImageBitmap(myBitmap);
                            }
                        }
                    }.execute(
                            getActivity().getFilesDir().getAbsolutePath() + File.separator + idEvento + File.separator
                                    + "immaginiEvento" + File.separator + "locandina.png",
                            getResources().getString(R.string.indirizzo) + url);
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void onResume()
    {
        getActivity().getActionBar().setTitle(actionbarTitle);
        // Registration is paired with the removal in onPause, so section change notifications
        // reach this fragment only while it is in the foreground.
        CentraleNotificheDatiCambiati.getInstance(getActivity()).addListener(this);
        super.onResume();
    }

    public void onPause()
    {
        super.onPause();
        CentraleNotificheDatiCambiati.getInstance(getActivity()).removeListener(this);
    }

    public interface OnDatiPressedListener
    {
        /**
         * Called with true when the personal data button is pressed.
         */
        void onDatiPressed(Boolean naviga);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The item lookups below depend on the menu being inflated first.
        menu_2 = menu;
        inflater.inflate(R.menu.actionbar_menu, menu);

        if(prefs == null)
            prefs = getActivity().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE);
        // TWITTER
        MenuItem twitter = menu.findItem(R.id.btn_twitter);
        // The item stays visible only with a non-empty hashtag; its click opens the hashtag page
        // in a browser and returns false, so the item click is not reported as consumed.
        if (!"".equals(hashtag) && hashtag != null)
        {
            twitter.setVisible(true);
            twitter.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/hashtag/" + hashtag));
                    startActivity(intent);
                    return false;
                }
            });
        }
        else
            twitter.setVisible(false);

        // DATI UTENTE
        MenuItem sectionItem = menu.findItem(R.id.btn_section);
        sectionItem.setVisible(!nascondiDatiPersonali);
        sectionItem.setActionView(R.layout.action_bar_section_btn);
        // The button is styled only when both colors differ from their system defaults, which here
        // means "configured". If either still equals its default, the preferences are read again,
        // in case they were stored after onCreate.
        if (getResources().getColor(android.R.color.transparent) != verdino
                && getResources().getColor(android.R.color.background_dark) != verdone)
        {
            riempiBottoneDatiPersonali(sectionItem);
        }
        else
        {
            Log.i("HOME", "UNO DEI DUE \u00e8 DI BASE");
            Log.i("HOME", "verdino" + (getResources().getColor(android.R.color.transparent) == verdino));
            Log.i("HOME", "verdone" + (getResources().getColor(android.R.color.background_dark) == verdone));
            verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
                    prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
                            getResources().getColor(android.R.color.transparent)));
            verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                    prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
                            getResources().getColor(android.R.color.background_dark)));

            if (getResources().getColor(android.R.color.transparent) != verdino
                    && getResources().getColor(android.R.color.background_dark) != verdone)
            {
                riempiBottoneDatiPersonali(sectionItem);
            }
            else
            {
                Log.i("HOME", "PROVO A RIPARSASE");
                Log.i("HOME", "verdino" + (getResources().getColor(android.R.color.transparent) == verdino));
                Log.i("HOME", "verdone" + (getResources().getColor(android.R.color.background_dark) == verdone));
                // As a last attempt, the host activity is asked to apply the event data from its
                // own parser, and then the preferences are read a third time. From that point the
                // button is filled with whatever colors result, even defaults.
                WauXMLDomParser pars = ((ContainerActivity) getActivity()).getParser();
                if (pars != null)
                {
                    try
                    {
                        ((ContainerActivity) getActivity()).impostaDatiEvento(pars);
                    }
                    catch (ParserConfigurationException e)
                    {
                        e.printStackTrace();
                    }
                    catch (SAXException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                verdino = prefs.getInt("com.pellaTia.apptc20.SFONDO" + idEvento,
                        prefs.getInt("com.pellaTia.apptc20.SFONDOappMULTI",
                                getResources().getColor(android.R.color.transparent)));
                verdone = prefs.getInt("com.pellaTia.apptc20.PRINCIPALE" + idEvento,
                        prefs.getInt("com.pellaTia.apptc20.PRINCIPALEappMULTI",
                                getResources().getColor(android.R.color.background_dark)));
                riempiBottoneDatiPersonali(sectionItem);

            }
        }

        MenuItem help = menu.findItem(R.id.btn_help);
        Drawable dr = getResources().getDrawable(R.drawable.help);
        // mutate gives this icon its own drawable state, so the color filter does not tint other
        // users of the same help drawable.
        dr = dr.mutate();
        // SRC_IN keeps the icon's shape and paints it entirely in the main color.
        dr.setColorFilter(verdone, PorterDuff.Mode.SRC_IN);
        help.setIcon(dr);
        // Both the external flag and the stored HAHELP preference must be true; otherwise the item
        // is hidden.
        if (mostraHelp && prefs.getBoolean("com.pellaTia.apptc20.HAHELP", false))
        {
            help.setVisible(true);
            help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    GestoreHelp.creaDialogHelp(idEvento, getActivity(), "START",
                            "1");
                    return false;
                }
            });
        }
        else
            help.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    // Styles the inflated action view as a Button with the event colors and routes its clicks to
    // the host's onDatiPressed. The action view must already have been set with the section button
    // layout, as onCreateOptionsMenu does before calling this.
    public void riempiBottoneDatiPersonali(MenuItem item)
    {
        item.getActionView().setBackgroundColor(verdino);
        ((Button) item.getActionView()).setTextColor(verdone);
        ((Button) item.getActionView()).setText(getResources().getString(R.string.dati_personali));
        ((Button) item.getActionView()).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The null check covers clicks that arrive when the listener was never assigned.
                if (dListener != null)
                    dListener.onDatiPressed(true);
            }
        });
    }

    @Override
    public void onSezioneCambiata(Sezione.TipoSezione tipo)
    {
        // Only changes to the HOME section trigger a reload; other section types are ignored.
        if (tipo == Sezione.TipoSezione.HOME)
        {
            trovaDati();
        }
    }

    public Boolean getMostraHelp()
    {
        return mostraHelp;
    }

    public void setMostraHelp(Boolean mostraHelp)
    {
        this.mostraHelp = mostraHelp;
    }
}
