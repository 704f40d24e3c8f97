/*
 * Information pages are covered in both configurations, each test opening its own server in
 * try-with-resources. In the event, the side menu's unread count drops as items are read. On the
 * hub, categories lead to item pages, and a category's badge colour changes once all its items are
 * read. The hub's categories are kept in a local XML file and re-read from the server on a
 * pull-to-refresh. Rows and badges are found through the ListView's laid-out children via riga.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;

import esempio.AvvioApp;
import esempio.Ospite;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The information pages: the event's tree with its unread count, the hub's categories. */
@RunWith(RobolectricTestRunner.class)
public class InformazioniTest {

	/** The unread count that the side menu shows beside its information row. */
	private static String daLeggere(Ospite ospite) {
		// The count is the menu text right after "Informazioni", so the menu must list it with its
		// count next.
		List<String> testi = ospite.testiDelMenu();
		return testi.get(testi.indexOf("Informazioni") + 1);
	}

	/** The row of the shown list that holds this text. */
	private static View riga(Ospite ospite, String testo) {
		// Only rows currently laid out are searched. A row scrolled out of view is not found and
		// the search throws AssertionError.
		ListView lista = (ListView) ospite.attuale().findViewById(android.R.id.list);
		for (int i = 0; i < lista.getChildCount(); i++) {
			if (((TextView) lista.getChildAt(i).findViewById(R.id.informazioni_list_item_text)).getText().toString().equals(testo)) {
				return lista.getChildAt(i);
			}
		}
		throw new AssertionError("Nessuna riga " + testo);
	}

	private static int coloreContatore(Ospite ospite, String categoria) {
		// The badge is the row's counter TextView. Its text colour tells a filled badge from an
		// outlined one.
		return ((TextView) riga(ospite, categoria).findViewById(R.id.informazioni_list_item_sqr)).getCurrentTextColor();
	}

	@Test
	public void theEventsInformationLowersTheUnreadCountAsItemsAreRead() throws Exception {
		try (AutoCloseable server = AvvioApp.avviaServer(true)) {
			Ospite ospite = Percorsi.nellEvento().tocca("Informazioni");
			assertTrue(ospite.testi().containsAll(List.of("Informazioni generali", "Come arrivare", "Sito del congresso")));
			// Seven unread items at the start. Reading "Come arrivare" makes 6, and the photo item
			// makes 5.
			assertEquals("7", daLeggere(ospite));

			List<String> testi = ospite.tocca("Come arrivare").testi();
			assertTrue(testi.toString(), testi.contains("Metropolitana linea 5, fermata Portello. Parcheggio interno a pagamento."));
			assertEquals("6", daLeggere(ospite));
			// a photo item read counts too, and back is the list again
			ospite.indietro().tocca("Foto dell'edizione precedente");
			assertEquals("5", daLeggere(ospite));
			assertTrue(ospite.indietro().testi().contains("Informazioni generali"));
		}
	}

	@Test
	public void theHubsCategoriesLeadToAnItemsPage() throws Exception {
		try (AutoCloseable server = AvvioApp.avviaServer(false)) {
			Ospite ospite = Percorsi.nelHub().tocca("Informazioni");
			assertTrue(ospite.testi().containsAll(List.of("Notizie dall'associazione", "3", "Servizi per i soci", "2")));

			List<String> testi = ospite.tocca("Servizi per i soci").testi();
			assertTrue(testi.toString(), testi.containsAll(List.of("Biblioteca online", "Formazione a distanza")));
			ListView lista = (ListView) ospite.attuale().findViewById(android.R.id.list);
			assertNotNull(((ImageView) lista.getChildAt(0).findViewById(R.id.info2_list_item_img)).getDrawable());

			testi = ospite.tocca("Biblioteca online").testi();
			assertTrue(testi.toString(), testi.contains("I soci accedono gratuitamente alle riviste scientifiche convenzionate."));
		}
	}

	@Test
	public void aCategorysBadgeIsOutlinedOnceAllItsItemsAreReadAndAPullReadsThemOnline() throws Exception {
		try (AutoCloseable server = AvvioApp.avviaServer(false)) {
			Ospite ospite = Percorsi.nelHub().tocca("Informazioni");
			// Colour of the badge before anything is read, used as the filled reference.
			int pieno = coloreContatore(ospite, "Servizi per i soci");
			ospite.tocca("Servizi per i soci").tocca("Biblioteca online").indietro();
			ospite.indietro();
			// Reading one of the two items leaves the badge filled.
			assertEquals(pieno, coloreContatore(ospite, "Servizi per i soci"));

			ospite.tocca("Servizi per i soci").tocca("Formazione a distanza").indietro().indietro();
			// With both items read the badge takes the outline colour. The other category,
			// untouched, keeps the filled one.
			assertEquals(Color.parseColor("#1A237E"), coloreContatore(ospite, "Servizi per i soci"));
			assertEquals(pieno, coloreContatore(ospite, "Notizie dall'associazione"));

			// the categories are kept; a pull reads them from the server again
			File copia = new File(ospite.attuale().getFilesDir(), "appMULTI/info_app.xml");
			// Overwriting the saved categories with empty data shows that reopening the page reads
			// this file, not the server.
			Files.writeString(copia.toPath(), "<data/>");
			ospite.indietro().tocca("Informazioni");
			assertTrue(!ospite.testi().contains("Servizi per i soci"));
			// The pull fetches the categories again, and the file is rewritten with the server's
			// data.
			assertTrue(ospite.aggiorna().testi().contains("Servizi per i soci"));
			assertNotEquals("<data/>", Files.readString(copia.toPath()));
		}
	}
}
