/*
 * Feeds a fixed three-item menu document to MenuDinamicoParser and reduces each resulting Sezione
 * to its type and name, so the multi-app and single-app lists can be compared as plain strings.
 */
package com.pellaTia.apptc20.drawerLeft;

import static org.junit.Assert.assertEquals;

import com.pellaTia.apptc20.drawerLeft.Sezione.TipoSezione;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event's section menu as MENU_EVENTO gives it. */
@RunWith(RobolectricTestRunner.class)
public class MenuDinamicoParserTest {

	/**
	 * The expected lists leave out SONDAGGI, show HOME as Home despite its _V_NOME, and name
	 * LUOGHI, which has no _V_NOME, as Luoghi.
	 */
	private static final String MENU = "<data><item id=\"1\"><_COD_SEZIONE>HOME</_COD_SEZIONE><_V_NOME>Benvenuti</_V_NOME></item>"
			+ "<item id=\"2\"><_COD_SEZIONE>SONDAGGI</_COD_SEZIONE><_V_NOME>Sondaggi</_V_NOME></item>"
			+ "<item id=\"3\"><_COD_SEZIONE>LUOGHI</_COD_SEZIONE></item></data>";

	private static List<Sezione> sezioni(boolean multi) throws Exception {
		return new MenuDinamicoParser(RuntimeEnvironment.getApplication()).interpretaXMLMenu(
				new WauXMLDomParser(new ByteArrayInputStream(MENU.getBytes(StandardCharsets.UTF_8)), "item"), multi);
	}

	private static List<String> voci(List<Sezione> sezioni) {
		List<String> voci = new ArrayList<String>();
		for (Sezione s : sezioni) {
			voci.add(s.getTipoSezione() + " " + s.getNomeSezione());
		}
		return voci;
	}

	@Test
	public void backLeadsOnlyInTheMultiAppUnknownCodesAreLeftOutAndNamesFallBack() throws Exception {
		// In multi mode an INDIETRO entry heads the list; otherwise the same sections follow
		// without it.
		assertEquals(List.of("INDIETRO Torna all'app", "HOME Home", "LUOGHI Luoghi"), voci(sezioni(true)));
		assertEquals(List.of("HOME Home", "LUOGHI Luoghi"), voci(sezioni(false)));
	}
}
