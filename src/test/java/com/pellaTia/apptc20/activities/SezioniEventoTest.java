/*
 * Covers three event sections through the app's screens: exhibitors by category, the photo
 * manager's gallery, and an event menu held in a bottom sliding panel. The first two tests use the
 * single-event server started before each test. The panel test closes that server and starts one
 * with false so it can go through the hub. Checks read the shown texts or the views themselves,
 * such as the gallery's ViewPager count and the panel's state.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.fotoManager.PhotoGalleryActivity;
import com.pellaTia.apptc20.utils.slidinguppanel.SlidingUpPanel;

import esempio.AvvioApp;
import esempio.Ospite;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event's sections that run on the classes the first commit lacked. */
@RunWith(RobolectricTestRunner.class)
public class SezioniEventoTest {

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
	public void aCategoryListsItsExhibitorsAndSeveralCardsStandOnTheBookcase() {
		Ospite ospite = Percorsi.negliEspositori().tocca("Farmaceutica");
		List<String> testi = ospite.testi();
		assertTrue(testi.toString(), testi.contains("BioFarma") && testi.contains("Pharma Italia"));
		// An exhibitor from another category stays out of this list.
		assertFalse(testi.contains("Cardiotech S.p.A."));

		testi = ospite.tocca("BioFarma").testi();
		// An exhibitor with more than one card opens a list of its cards rather than a single
		// card.
		assertTrue(testi.toString(), testi.contains("BioFarma - Antibiotici") && testi.contains("BioFarma - Ipolipemizzanti"));
		assertTrue(ospite.tocca("BioFarma - Ipolipemizzanti").testi().contains("Via Roma 1, Milano"));
	}

	@Test
	public void aRollOpensTheGalleryOfItsPhotosWhereAPickedPhotoIsAddedDescribedAndDeleted() {
		Ospite ospite = Percorsi.nelFotoManager().tocca("Area espositiva");
		assertEquals(PhotoGalleryActivity.class, ospite.attuale().getClass());
		ViewPager pagine = (ViewPager) ospite.attuale().findViewById(R.id.photo_container);
		// The roll starts with three photos, counted as the pager's pages.
		assertEquals(3, pagine.getAdapter().getCount());

		// The picked image is a file from the stubs folder.
		ospite.tocca("Aggiungi").scegli(new java.io.File("stubs/data/files/img/foto6.png"));
		List<String> testi = ospite.scrivi("Inserisci la descrizione della foto", "Il nostro stand").tocca("OK").testi();
		// After the description is saved, the new photo shows as the last page, 4 of 4, and the
		// adapter's count rises to 4.
		assertTrue(testi.toString(), testi.containsAll(List.of("Il nostro stand", "4 di 4")));
		assertEquals(4, pagine.getAdapter().getCount());

		testi = ospite.tocca("Descrivi").scrivi("Inserisci la descrizione della foto", "Lo stand rinnovato").tocca("OK").testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("Lo stand rinnovato", "4 di 4")));

		testi = ospite.tocca("Elimina").testi();
		// Deleting the shown photo brings the count back to 3 and removes its description.
		assertTrue(testi.toString(), testi.contains("3 di 3") && !testi.contains("Lo stand rinnovato"));
	}

	@Test
	public void theBottomMenuStaysOpenUntilASectionIsChosen() throws Exception {
		server.close();
		server = AvvioApp.avviaServer(false);
		Ospite ospite = Percorsi.nellEventoColPannello();
		SlidingUpPanel pannello = (SlidingUpPanel) ospite.attuale().findViewById(R.id.sliding_layout);
		assertEquals(SlidingUpPanel.PanelState.EXPANDED, pannello.getPanelState());
		// The panel stays expanded when asked to collapse while no section is chosen.
		pannello.setPanelState(SlidingUpPanel.PanelState.COLLAPSED);
		assertEquals(SlidingUpPanel.PanelState.EXPANDED, pannello.getPanelState());

		assertTrue(ospite.tocca("Programma").testi().contains("Sessione inaugurale"));
		// Once a section is chosen, the panel collapses.
		assertEquals(SlidingUpPanel.PanelState.COLLAPSED, pannello.getPanelState());
	}
}
