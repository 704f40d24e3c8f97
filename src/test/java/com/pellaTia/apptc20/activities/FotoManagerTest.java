/*
 * The photo manager reached from the launcher is exercised against a fresh server per test. Rolls
 * are added, renamed and deleted, and each change is checked both on screen and after the list is
 * read again through "Le mie foto". A rename the server refuses leaves the list unchanged. An
 * exhibitor's card opens its gallery, where photos are described, added from a picked file and
 * deleted.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pellaTia.apptc20.fragments.fotoManager.PhotoGalleryActivity;

import esempio.AvvioApp;
import esempio.Ospite;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The photo manager (FOTO_MANAGER) from the launcher: the rolls and the exhibitors' galleries. */
@RunWith(RobolectricTestRunner.class)
public class FotoManagerTest {

	/**
	 * The hint of the roll-name field in the dialog, which scrivi uses to find that field.
	 */
	private static final String NOME = "Inserisci il nome del rullino";
	/**
	 * The hint of the photo-description field in the gallery's dialogs.
	 */
	private static final String DESCRIZIONE = "Inserisci la descrizione della foto";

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
	public void aRollIsAddedRenamedAndDeletedAndTheListReadAgainKeepsEachChange() {
		Ospite ospite = Percorsi.nelFotoManager().tocca("Aggiungi").scrivi(NOME, "Cena di gala").tocca("OK");
		// The list starts with the "RULLINI" header. The new roll shows right under it, ahead of
		// the rolls already there.
		assertEquals(List.of("RULLINI", "Cena di gala", "Area espositiva"), ospite.testi().subList(0, 3));
		assertTrue(ospite.tocca("Le mie foto").testi().contains("Cena di gala"));

		// tieni is a long press, which opens the roll's menu with Rinomina and Elimina.
		ospite.tieni("Cena di gala").tocca("Rinomina").scrivi(NOME, "Cena sociale").tocca("OK");
		List<String> testi = ospite.tocca("Le mie foto").testi();
		assertTrue(testi.toString(), testi.contains("Cena sociale") && !testi.contains("Cena di gala"));

		testi = ospite.tieni("Cena sociale").tocca("Elimina").tocca("Le mie foto").testi();
		assertFalse(testi.contains("Cena sociale"));
		// Once the new roll is gone, the two rolls already on the server are back at the top, in
		// their own order.
		assertEquals(List.of("RULLINI", "Area espositiva", "Cerimonia di apertura"), testi.subList(0, 3));
	}

	@Test
	public void aRenameTheServerRefusesLeavesTheRollAsItWas() {
		// An empty name is sent and refused. The roll keeps its name both on screen and after the
		// list is read again.
		Ospite ospite = Percorsi.nelFotoManager().tieni("Area espositiva").tocca("Rinomina").scrivi(NOME, "").tocca("OK");
		assertEquals(List.of("RULLINI", "Area espositiva", "Cerimonia di apertura"), ospite.testi().subList(0, 3));
		assertEquals(List.of("RULLINI", "Area espositiva", "Cerimonia di apertura"), ospite.tocca("Le mie foto").testi().subList(0, 3));
	}

	@Test
	public void anExhibitorsCardOnTheShelfOpensItsGalleryWherePhotosAreAddedDescribedAndDeleted() {
		Ospite ospite = Percorsi.nelFotoManager().tocca("Medical Systems");
		// The exhibitor opens a list of its galleries rather than photos directly.
		assertEquals(List.of("Medical Systems - Ecografi", "Medical Systems - Elettrocardiografi"), ospite.testi().subList(0, 2));

		List<String> testi = ospite.tocca("Medical Systems - Elettrocardiografi").testi();
		assertEquals(PhotoGalleryActivity.class, ospite.attuale().getClass());
		assertTrue(testi.toString(), testi.containsAll(List.of("Elettrocardiografo", "1 di 1")));

		testi = ospite.tocca("Descrivi").scrivi(DESCRIZIONE, "ECG a 12 derivazioni").tocca("OK").testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("ECG a 12 derivazioni", "1 di 1")));

		// Adding a photo asks the system for content with ACTION_GET_CONTENT. scegli then hands
		// the chosen stub image back to the app as the result.
		assertEquals(Intent.ACTION_GET_CONTENT, ospite.tocca("Aggiungi").esterni.get(0).getAction());
		testi = ospite.scegli(new File("stubs/data/files/img/foto6.png")).scrivi(DESCRIZIONE, "Lo stand").tocca("OK").testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("Lo stand", "2 di 2")));

		// Deleting the shown second photo leaves one photo, so the caption returns to "1 di 1"
		// with the described first photo.
		testi = ospite.tocca("Elimina").testi();
		assertTrue(testi.toString(), testi.containsAll(List.of("ECG a 12 derivazioni", "1 di 1")));
	}
}
