/*
 * Document and media screens reached from the event's launcher are covered, each with its own
 * server started before the test and closed after it. Photo rolls, videos, files and web sections
 * are checked through the views they fill and through the external intents the app records. File
 * downloads are checked byte for byte against the stub files on disk through assertVisorePdf.
 */
package com.pellaTia.apptc20.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.VideoView;

import com.pellaTia.apptc20.commons.R;

import esempio.AvvioApp;
import esempio.Ospite;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Documents and media from the launcher: photo rolls, videos, files, the web sections. */
@RunWith(RobolectricTestRunner.class)
public class DocumentiTest {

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
	public void aRollsPhotosTurnWithASwipeAndTheShownOneIsShared() {
		// The roll's photos sit in a ViewPager, and the "n di 3" caption follows the page shown.
		// After one swipe it reads "2 di 3".
		Ospite ospite = Percorsi.neiDocumenti("Foto (2)").tocca("Cerimonia di apertura");
		ViewPager foto = (ViewPager) ospite.attuale().findViewById(R.id.photo_container);
		assertEquals(3, foto.getAdapter().getCount());
		assertTrue(ospite.testi().contains("1 di 3"));
		assertTrue(ospite.scorri().testi().contains("2 di 3"));

		// The share intent is the last one recorded in esterni. Its stream is a content URI, so
		// the photo goes out through a content provider and not as a bare file path.
		Intent condivisa = ospite.tocca("Condividi").esterni.get(ospite.esterni.size() - 1);
		assertEquals(Intent.ACTION_SEND, condivisa.getAction());
		assertEquals("content", ((Uri) condivisa.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
		assertTrue(ospite.testi().containsAll(List.of("Cerimonia di apertura", "Area espositiva")));
	}

	@Test
	public void aVideoPlaysInThePlayerAndAYouTubeOneInAWebPage() {
		Ospite ospite = Percorsi.neiDocumenti("Video (2)").tocca("Video di presentazione del congresso");
		VideoView video = (VideoView) ospite.attuale().findViewById(R.id.videoView);
		// The video is played from the path on the server by the VideoView. The YouTube item
		// instead loads a web page in a WebView.
		assertEquals("http://localhost:8765/files/video/benvenuto.mp4", shadowOf(video).getVideoPath());

		ospite.indietro().tocca("Intervista al presidente");
		WebView pagina = (WebView) ospite.attuale().findViewById(R.id.webView1);
		assertEquals("http://localhost:8765/files/web/video.html", shadowOf(pagina).getLastLoadedUrl());
	}

	@Test
	public void aFileIsDownloadedAndHandedToTheViewer() throws Exception {
		Ospite ospite = Percorsi.neiDocumenti("Altro (2)").tocca("Regolamento del congresso");
		assertVisorePdf(ospite, "regolamento.pdf");
	}

	@Test
	public void theWebSectionLoadsItsPageForTheUser() {
		Ospite ospite = Percorsi.nellEvento().tocca("Iscrizioni");
		WebView pagina = (WebView) ospite.attuale().findViewById(R.id.webView1);
		// The user's email is URL-encoded, so '@' becomes %40. The app parameter is left empty in
		// this configuration.
		assertEquals("http://localhost:8765/files/web/index.html?evento=1&utente=mario.rossi%40example.com&app=",
				shadowOf(pagina).getLastLoadedUrl());
		// No dialog is left open once the page has loaded.
		assertNull(ospite.dialogo());
	}

	@Test
	public void aWebSectionsPdfIsSavedAndHandedToTheViewer() throws Exception {
		assertVisorePdf(Percorsi.nellEvento().tocca("Regolamento"), "regolamento.pdf");
	}

	// ---------------------------------------------------------------- the rules they rest on

	@Test
	public void theSectionsProceedingsAndEpostersRowsOpenTheirScreens() {
		Ospite ospite = Percorsi.nellEvento().tocca("Documenti");
		// The counts in the row labels, such as "Foto (2)", are part of the text the user sees.
		// They must match the items on the server.
		assertTrue(ospite.testi().toString(), ospite.testi().containsAll(List.of("Foto (2)", "Video (2)", "Altro (2)", "Atti", "E-poster")));
		assertTrue(ospite.tocca("E-poster").testi().containsAll(List.of("Medicina clinica", "Ricerca di base")));
	}

	/**
	 * The viewer intent is taken as the newest in esterni. The file it points to must be a local
	 * path that can be read, because its bytes must equal the stub under stubs/data/files/pdf.
	 */
	private static void assertVisorePdf(Ospite ospite, String file) throws Exception {
		Intent visore = ospite.esterni.get(ospite.esterni.size() - 1);
		assertEquals(Intent.ACTION_VIEW, visore.getAction());
		assertEquals("application/pdf", visore.getType());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/pdf", file)),
				Files.readAllBytes(new File(visore.getData().getPath()).toPath()));
	}
}
