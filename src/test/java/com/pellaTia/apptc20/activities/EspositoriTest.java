/*
 * Exhibitor screens reached from the launcher are exercised against a fresh server per test. The
 * list is shown grouped by category and then by name, and a card with a link opens outside the
 * app. The floor plan centres the chosen stand, zooms on a pinch and opens the exhibitor's card.
 * The plan is checked through what its view draws into a Robolectric canvas, read as a text
 * description.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pellaTia.apptc20.commons.R;

import esempio.AvvioApp;
import esempio.Ospite;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The exhibitors (ESPOSITORI) from the launcher: the list, the floor plan and the cards. */
@RunWith(RobolectricTestRunner.class)
public class EspositoriTest {

	/**
	 * Set in avviaServer before each test and closed in fermaServer after it.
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
	public void theListShowsTheCategoriesWithTheirCountsThenTheNamesAndALinkCardOpensOutside() {
		Ospite ospite = Percorsi.negliEspositori();
		// The default view lists categories, each followed by its number of exhibitors.
		assertEquals(List.of("Dispositivi medici", "2", "Editoria scientifica", "2", "Farmaceutica", "2"),
				ospite.testi().subList(0, 6));

		// Sorting by name puts a letter header before each exhibitor, followed by its stand. Six
		// exhibitors make three texts each, 18 in all.
		assertEquals(List.of("B", "BioFarma", "Stand B2", "C", "Cardiotech S.p.A.", "Stand A1", "E", "Edizioni Mediche", "Stand C1",
				"M", "Medical Systems", "Stand A2", "P", "Pharma Italia", "Stand B1", "R", "Riviste Online", "Stand C2"),
				ospite.tocca("Nome").testi().subList(0, 18));

		// This exhibitor's card is a link, so tapping it fires an ACTION_VIEW intent to the
		// browser. It is the first external intent of this test.
		Intent browser = ospite.tocca("Riviste Online").esterni.get(0);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8765/files/web/index.html", browser.getDataString());
		// back from the browser, no loading dialog is left over the list
		assertNull(ospite.pausa().dialogo());
	}

	@Test
	public void thePlanMarksTheStandZoomsOnAPinchAndItsBalloonOpensTheCardWithItsPhotos() {
		// Tapping an exhibitor in the name list opens its stand on the floor plan.
		Ospite ospite = Percorsi.negliEspositori().tocca("Nome").tocca("Cardiotech S.p.A.");
		View pianta = ospite.attuale().findViewById(R.id.planimetria);
		// The checks below match fragments of the canvas description: the plan's matrix and the
		// marker drawable's matrix.
		String disegno = disegno(pianta);
		// the stand (0.20, 0.30 of the 400x300 plan) is brought to the middle, where the marker stands
		assertTrue(disegno, disegno.contains("scale 1.0 1.0, translate 200.0 150.0, translate 80.0 91.0]"));
		assertTrue(disegno, disegno.contains("drawable/plan_marker transformed by Matrix[pre=[], set={}, post=[translate -24.0 -48.0, translate 160.0 181.0]]"));
		assertTrue(ospite.testi().contains("Cardiotech S.p.A."));

		// After the pinch the plan is drawn again and its scale must reach 2.33.
		disegno = disegno(ospite.pizzica().attuale().findViewById(R.id.planimetria));
		assertTrue(disegno, disegno.contains("scale 2.33"));

		// Tapping the balloon with the exhibitor's name opens its card. toccaFoto(1) then opens
		// the card's photos at a pager captioned "1 di 2".
		List<String> testi = ospite.tocca("Cardiotech S.p.A.").testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("Defibrillatori e sistemi di monitoraggio.", "info@cardiotech.example")));
		assertTrue(ospite.toccaFoto(1).testi().contains("1 di 2"));
	}

	/** What the view draws in one frame. */
	private static String disegno(View v) {
		// The bitmap takes the view's current size, so the view must already be laid out. Only the
		// shadow's description of the drawing calls is returned, not the pixels.
		Canvas tela = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		v.draw(tela);
		return shadowOf(tela).getDescription();
	}
}
