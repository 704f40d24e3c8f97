/*
 * Opens the places' map the way the places list does, through
 * LuoghiListaFragment.preparaMappaFrag, inside a minimal activity. It then inspects the GoogleMap
 * the fragment hands out: which markers it holds, their positions and icons, and how the camera is
 * framed. mappaDa finds the tapped place by title and adds the fragment to the activity's
 * container. It idles the main looper once so the fragment is created and once more so the map
 * callback runs, then returns that map.
 */
package com.pellaTia.apptc20.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.adapter.LuoghiAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the places' map rests on: which places it shows, where, the venue, the camera. */
@RunWith(RobolectricTestRunner.class)
public class LuoghiMappaRegoleTest {

	/** Shows the map as the app's activities do. */
	public static class Schermo extends Activity implements OnRowSelectedListener {
		/**
		 * The container gets id 1 because mappaDa adds the fragment to view 1.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout contenitore = new FrameLayout(this);
			contenitore.setId(1);
			setContentView(contenitore);
		}

		/**
		 * Row selections play no part in these tests, so the callback does nothing.
		 */
		@Override
		public void onFragmentItemSelected(Fragment f, Integer pos) {
		}
	}

	/**
	 * _POSIZIONE is written as given, so both "10.5,40.25" and a non-numeric value reach the
	 * parser unchanged.
	 */
	private static String luogo(int id, String titolo, String categoria, String sede, String posizione) {
		return "<item id=\"" + id + "\"><_ID_LUOGO>" + id + "</_ID_LUOGO><_TITOLO>" + titolo + "</_TITOLO><_V_DESCRIZIONE_CATEGORIA>"
				+ categoria + "</_V_DESCRIZIONE_CATEGORIA><_F_IS_SEDE>" + sede + "</_F_IS_SEDE><_POSIZIONE>" + posizione
				+ "</_POSIZIONE></item>";
	}

	@Test
	public void theVenueOfAnotherCategoryJoinsInGreenAndPositionsAreLongitudeFirst() throws Exception {
		// Four places: the tapped hotel, a venue of another category, a restaurant, and a hotel
		// whose position cannot be parsed.
		GoogleMap mappa = mappaDa("<data>" + luogo(1, "Albergo", "Alberghi", "0", "10.5,40.25")
				+ luogo(2, "Sede", "Sedi", "1", "12,42") + luogo(3, "Ristorante", "Ristoranti", "0", "11,41")
				+ luogo(4, "Albergo senza posizione", "Alberghi", "0", "nessuna") + "</data>", "Albergo");
		Map<String, Marker> segnaposti = new HashMap<String, Marker>();
		for (Marker segnaposto : mappa.getMarkers()) {
			segnaposti.put(segnaposto.getTitle(), segnaposto);
		}
		// Only the tapped place and the venue get markers: the restaurant is another category, and
		// the unparsable position yields no marker.
		assertEquals(Set.of("Albergo", "Sede"), segnaposti.keySet());
		// The text 10.5,40.25 becomes latitude 40.25 and longitude 10.5, so the stored pair is
		// longitude first.
		assertEquals(new LatLng(40.25, 10.5), segnaposti.get("Albergo").getPosition());
		// An ordinary place keeps the default marker, with no icon set.
		assertNull(segnaposti.get("Albergo").getIcon());
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, segnaposti.get("Sede").getIcon().getHue(), 0f);
		// With a venue present, the camera fits bounds around both markers, from 40.25/10.5 in the
		// southwest to 42/12 in the northeast.
		LatLngBounds inquadrati = mappa.getCameraUpdate().getBounds();
		assertEquals(new LatLng(40.25, 10.5), inquadrati.southwest);
		assertEquals(new LatLng(42, 12), inquadrati.northeast);
	}

	@Test
	public void withoutAVenueTheCameraCentresOnThePlace() throws Exception {
		GoogleMap mappa = mappaDa("<data>" + luogo(1, "Albergo", "Alberghi", "0", "10.5,40.25")
				+ luogo(2, "Altro albergo", "Alberghi", "0", "12,42") + "</data>", "Albergo");
		// Both hotels share the tapped place's category, so both are shown, but neither is a
		// venue.
		assertEquals(2, mappa.getMarkers().size());
		// Without a venue there are no bounds, and the camera targets the tapped place's own
		// position.
		assertNull(mappa.getCameraUpdate().getBounds());
		assertEquals(new LatLng(40.25, 10.5), mappa.getCameraUpdate().getTarget());
	}

	/** The map that a tap on the place with this title opens, as the places list builds it. */
	private static GoogleMap mappaDa(String xml, String titolo) throws Exception {
		Activity schermo = Robolectric.buildActivity(Schermo.class).setup().get();
		HashMap<Integer, String> campi = new HashMap<Integer, String>();
		LuoghiAdapter luoghi = new LuoghiAdapter(schermo, campi,
				new WauXMLDomParser(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		int posizione = 0;
		// Steps through positions until the title matches, so the title must be present in the
		// data.
		while (!titolo.equals(luoghi.getItemAttributeValue(posizione, "_TITOLO"))) {
			posizione++;
		}
		Bundle args = new Bundle();
		// preparaMappaFrag fills args, which are then set on the fragment before it is added so
		// they are there when it is created.
		LuoghiMappaFragment frammento = LuoghiListaFragment.preparaMappaFrag(posizione, luoghi, args, "1");
		frammento.setArguments(args);
		schermo.getFragmentManager().beginTransaction().add(1, frammento).commitNow();
		// Drains the main looper so the fragment's lifecycle runs before the map is requested.
		shadowOf(Looper.getMainLooper()).idle();
		// A one-element array lets the lambda pass the map out.
		final GoogleMap[] mappa = new GoogleMap[1];
		frammento.getMapAsync(m -> mappa[0] = m);
		// Idles again so any callback posted to the looper has run before the map is read.
		shadowOf(Looper.getMainLooper()).idle();
		return mappa[0];
	}
}
