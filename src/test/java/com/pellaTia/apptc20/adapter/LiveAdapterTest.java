package com.pellaTia.apptc20.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.programmaNuovo.MenuProgrammaFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live list: which sessions are under discussion now, the order of its rows and its last row. */
@RunWith(RobolectricTestRunner.class)
public class LiveAdapterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void discussionsOfTheNextHalfHourComeFirstThenTheNewSessionsThenTheSurveys() throws Exception {
		LiveAdapter adapter = adapter(
				sessione(1, "1", -45, -35) // over before the last half hour
				+ sessione(2, "1", -45, 10) // under way
				+ sessione(3, "1", 20, 40) // starts within half an hour
				+ sessione(4, "1", 35, 45) // starts later
				+ sessione(5, "0", -45, 10), // no discussion
				sessioneNuova("7#1", -45, 10) + sessioneNuova("8#1", -45, -35),
				"<item id=\"701\"><_TITOLO>Primo sondaggio</_TITOLO></item><item id=\"702\"><_TITOLO>Secondo sondaggio</_TITOLO></item>");

		// Five content rows plus the explanation row. Session 1 is over, 4 starts after the half
		// hour, 5 has F_DISCUSSIONE 0 and 8#1 has ended, so all four are left out.
		assertEquals(6, adapter.getCount());
		String[] titoli = { "Sessione 2", "Sessione 3", "Nuova 7#1", "Primo sondaggio", "Secondo sondaggio" };
		// New-programme id 7#1 yields item id 7. Surveys keep their own ids.
		long[] id = { 2, 3, 7, 701, 702 };
		for (int riga = 0; riga < titoli.length; riga++) {
			assertEquals(titoli[riga], testo(adapter, riga, R.id.titolo_sessione));
			assertEquals(id[riga], adapter.getItemId(riga));
		}
		// The last row is a bare TextView. With discussions and surveys both open, it shows the
		// "tutto" text.
		assertEquals("tutto", ((TextView) adapter.getView(5, null, new FrameLayout(context))).getText().toString());
	}

	@Test
	public void theLastRowTellsWhetherDiscussionsAndSurveysAreOpen() throws Exception {
		String ora = sessione(2, "1", -45, 10), sondaggio = "<item id=\"701\"><_TITOLO>Sondaggio</_TITOLO></item>";
		// A session that has ended opens nothing, giving "nulla". Each other case shows the text
		// set for survey, discussion or both.
		assertEquals("nulla", ultimaRiga(adapter(sessione(1, "1", -45, -35), "", "")));
		assertEquals("survey", ultimaRiga(adapter("", "", sondaggio)));
		assertEquals("discussioni", ultimaRiga(adapter(ora, "", "")));
		assertEquals("tutto", ultimaRiga(adapter(ora, "", sondaggio)));
	}

	/** The adapter as LiveFragment builds it from the programme, the new programme and the surveys. */
	private LiveAdapter adapter(String sessioni, String sessioniNuove, String sondaggi) throws Exception {
		// The programme rows are the children of Sessioni inside data.
		WauXMLDomParser programma = new WauXMLDomParser(flusso("<data><Sessioni>" + sessioni + "</Sessioni></data>"), "data");
		HashMap<Integer, String> campi = new HashMap<Integer, String>();
		campi.put(R.id.titolo_sessione, "_TITOLO");
		LiveAdapter adapter = new LiveAdapter(context, R.layout.programma_list_item, campi,
				new WauXMLDomParser(programma.getTagWithName("Sessioni").getChildNodes(), null, "F_DISCUSSIONE", "1"),
				R.layout.programma_list_item, campi, new WauXMLDomParser(flusso("<data>" + sondaggi + "</data>")),
				MenuProgrammaFragment.parsaProgramma(flusso("<data><_ID_EVENTO>1</_ID_EVENTO><Sessioni>" + sessioniNuove + "</Sessioni></data>")),
				null, R.id.programma_header, true, null, null);
		// Each last-row state gets a distinct text, so the assertions can tell them apart.
		adapter.setSpiegazioneNulla("nulla");
		adapter.setSpiegazioneSurv("survey");
		adapter.setSpiegazioneDisc("discussioni");
		adapter.setSpiegazioneTutto("tutto");
		return adapter;
	}

	private String testo(LiveAdapter adapter, int riga, int vista) {
		return ((TextView) adapter.getView(riga, null, new FrameLayout(context)).findViewById(vista)).getText().toString();
	}

	private String ultimaRiga(LiveAdapter adapter) {
		return ((TextView) adapter.getView(adapter.getCount() - 1, null, new FrameLayout(context))).getText().toString();
	}

	/**
	 * A session of the programme from inizio to fine minutes from now, on the day it starts; its end
	 * is counted from that day, so that 24:10 is the next day's 00:10, as the programme's parser reads it.
	 */
	private static String sessione(int id, String discussione, int inizio, int fine) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, inizio);
		// The end is counted in minutes from the start day's midnight, so it can pass 24. Starting
		// at 23:30 with 40 minutes gives finale 1450, written 24:10.
		int finale = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + fine - inizio;
		return "<item id=\"" + id + "\"><_ID_SESSIONE>" + id + "</_ID_SESSIONE><_TITOLO>Sessione " + id + "</_TITOLO><_V_D_GIORNO>"
				+ new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()) + "</_V_D_GIORNO><_ORA_INIZIO>"
				+ new SimpleDateFormat("HH:mm").format(c.getTime()) + "</_ORA_INIZIO><_ORA_FINE>"
				+ String.format("%02d:%02d", finale / 60, finale % 60) + "</_ORA_FINE><_F_DISCUSSIONE>" + discussione
				+ "</_F_DISCUSSIONE></item>";
	}

	/** A session of the new programme under discussion from inizio to fine minutes from now. */
	private static String sessioneNuova(String id, int inizio, int fine) {
		// The new programme writes the full date and time at each end, so crossing midnight needs
		// no care here.
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, inizio);
		String da = formato.format(c.getTime());
		// The end is the start plus the duration, that is fine minutes from now.
		c.add(Calendar.MINUTE, fine - inizio);
		return "<item id=\"" + id + "\"><_TITOLO>Nuova " + id + "</_TITOLO><_D_ORA_INIZIO>" + da + "</_D_ORA_INIZIO><_D_ORA_FINE>"
				+ formato.format(c.getTime()) + "</_D_ORA_FINE><_F_DISCUSSIONE>1</_F_DISCUSSIONE></item>";
	}

	private static ByteArrayInputStream flusso(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}
}
