/*
 * Tests the places section from its list, grouped by category or by name, to the map for a
 * category and a place's page with its photo pager. The map tests check marker titles, positions,
 * icon hues and camera bounds. The last test covers the places shown in the hub. The local server
 * is started before each test and closed after it, and the hub test restarts it with false.
 * perTitolo indexes the map's markers by title so assertions can compare name sets and pick single
 * markers.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.PhotoFragment2;

import esempio.AvvioApp;
import esempio.Ospite;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Places (LUOGHI) from the launcher: the list, the map on the Maps stand-in, a place's page. */
@RunWith(RobolectricTestRunner.class)
public class LuoghiTest {

	/**
	 * Server for the current test; a test that restarts it reassigns this field so fermaServer
	 * closes the new one.
	 */
	private AutoCloseable server;

	@Before
	public void avviaServer() throws Exception {
		server = AvvioApp.avviaServer(true);
	}

	@After
	public void fermaServer() throws Exception {
		server.close();
	}

	@Test
	public void placesAreListedByCategoryOrByNameAndACategoryListsItsOwn() {
		Ospite ospite = Percorsi.nellEvento().tocca("Luoghi");
		// indexOfSubList needs these items adjacent and in this order, so each category must be
		// followed directly by its count.
		assertTrue(ospite.testi().toString(), Collections.indexOfSubList(ospite.testi(),
				List.of("Sede congressuale", "1", "Alberghi", "2", "Ristoranti", "2")) >= 0);
		// Sorted by name, places must come under their initial letter, in alphabetical order.
		assertTrue(ospite.testi().toString(), Collections.indexOfSubList(ospite.tocca("Ordina per nome").testi(),
				List.of("C", "Centro Congressi Stella", "H", "Hotel Fiera", "Hotel Portello", "R", "Ristorante La Corte",
						"T", "Trattoria del Portello")) >= 0);

		List<String> testi = ospite.tocca("Ordina per categoria").tocca("Alberghi").testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("Hotel Fiera", "Hotel Portello")));
		// A category's list must hold only its own places.
		assertFalse(testi.contains("Ristorante La Corte") || testi.contains("Centro Congressi Stella"));
	}

	@Test
	public void aPlaceOpensTheMapOfItsCategoryWithTheVenueInGreen() {
		Ospite ospite = Percorsi.sullaMappa("Alberghi", "Hotel Portello");
		GoogleMap mappa = ospite.mappa();
		Map<String, Marker> segnaposti = perTitolo(mappa);
		assertEquals(Set.of("Hotel Portello", "Hotel Fiera", "Centro Congressi Stella"), segnaposti.keySet());
		// LatLng equality compares both doubles exactly, so the marker must sit at these exact
		// coordinates.
		assertEquals(new LatLng(45.4810, 9.1485), segnaposti.get("Hotel Portello").getPosition());
		// The venue's marker must use the green hue, while the chosen place's marker has no icon
		// set.
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, segnaposti.get("Centro Congressi Stella").getIcon().getHue(), 0f);
		assertNull(segnaposti.get("Hotel Portello").getIcon());
		// The bounds must span the chosen hotel (45.4810, 9.1485) and the venue (45.4787, 9.1517):
		// southwest takes the smaller latitude and longitude of the two, northeast the larger.
		LatLngBounds inquadrati = mappa.getCameraUpdate().getBounds();
		assertEquals(new LatLng(45.4787, 9.1485), inquadrati.southwest);
		assertEquals(new LatLng(45.4810, 9.1517), inquadrati.northeast);
		assertTrue(ospite.testi().contains("Hotel Portello"));
	}

	@Test
	public void anotherMarkersInfoWindowShowsItsLogoAndOpensItsOwnPageAndPhotos() {
		Ospite ospite = Percorsi.sullaMappa("Alberghi", "Hotel Portello").tocca("Centro Congressi Stella");
		ImageView logo = (ImageView) ospite.attuale().findViewById(R.id.info_window_logo);
		// The logo is compared by one pixel against the same file decoded here, since two
		// separately loaded bitmaps are never the same object.
		assertEquals(BitmapFactory.decodeFile("stubs/data/files/img/logo_evento1.png").getPixel(1, 1),
				((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(1, 1));

		assertTrue(ospite.tocca("Centro Congressi Stella").testi().contains("Via Gattamelata 5, 20149 Milano"));
		// Opening the second photo must start the pager at index 1 of 2, labelled 2 di 2.
		ViewPager foto = (ViewPager) ospite.toccaFoto(2).attuale().findViewById(R.id.photo_container);
		assertEquals(2, foto.getAdapter().getCount());
		assertEquals(1, foto.getCurrentItem());
		assertTrue(ospite.testi().contains("2 di 2"));
		// Item 1 of the adapter is the second photo, loaded from the local server.
		assertEquals("http://localhost:8765/files/img/foto2.png",
				((PhotoFragment2) ((FragmentStatePagerAdapter) foto.getAdapter()).getItem(1)).getUrl());
		// back from a moment away, the photos are shown again
		ospite.pausa();
		// After pausa, each page the pager has laid out must hold a bitmap again.
		for (int i = 0; i < foto.getChildCount(); i++) {
			ImageView immagine = (ImageView) foto.getChildAt(i).findViewById(R.id.SingleView);
			assertNotNull(((BitmapDrawable) immagine.getDrawable()).getBitmap());
		}
	}

	@Test
	public void theHomeVenueOpensTheMapOnTheVenueAndItsPage() {
		Ospite ospite = Percorsi.nellEvento().tocca("Centro Congressi Stella");
		List<Marker> segnaposti = ospite.mappa().getMarkers();
		// Reached from the home, the map must show only the venue, at its coordinates and in
		// green.
		assertEquals(1, segnaposti.size());
		assertEquals(new LatLng(45.4787, 9.1517), segnaposti.get(0).getPosition());
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, segnaposti.get(0).getIcon().getHue(), 0f);
		assertTrue(ospite.tocca("Centro Congressi Stella").testi().contains("Email : info@centrocongressistella.example"));
	}

	@Test
	public void theHubsPlacesOpenTheMapWithTheHeadOffice() throws Exception {
		// The hub needs the server started with false; the field is reassigned so fermaServer
		// closes the new one.
		server.close();
		server = AvvioApp.avviaServer(false);
		Ospite ospite = Percorsi.nelHub().tocca("Le nostre sedi");
		// The hub's places must come under their headings, Formazione and then Sedi, in this
		// order.
		assertTrue(ospite.testi().toString(), Collections.indexOfSubList(ospite.testi(), List.of("Formazione",
				"Centro di formazione", "Sedi", "Sede nazionale dell'associazione", "Sezione regionale Lombardia")) >= 0);

		Map<String, Marker> segnaposti = perTitolo(ospite.tocca("Centro di formazione").mappa());
		// Choosing the training centre must show it with the head office in green, and no other
		// marker.
		assertEquals(Set.of("Centro di formazione", "Sede nazionale dell'associazione"), segnaposti.keySet());
		assertEquals(BitmapDescriptorFactory.HUE_GREEN, segnaposti.get("Sede nazionale dell'associazione").getIcon().getHue(), 0f);
	}

	/**
	 * Keys markers by title; a repeated title keeps only the last marker put.
	 */
	private static Map<String, Marker> perTitolo(GoogleMap mappa) {
		Map<String, Marker> segnaposti = new HashMap<String, Marker>();
		for (Marker segnaposto : mappa.getMarkers()) {
			segnaposti.put(segnaposto.getTitle(), segnaposto);
		}
		return segnaposti;
	}
}
