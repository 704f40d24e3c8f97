/*
 * Builds an EspositoriAdapter from inline exhibitor XML and asks
 * EspositoriListaFragment.preparaAperturaEspositore what a tap on each row opens. The answer is a
 * FragAndExtras pairing a fragment with its arguments. It is null when the exhibitor's only card
 * is an external link flagged 1, which is instead opened through an Intent started on the
 * activity. An exhibitor with a Planimetria gets a PlanFragment, and its plan id is added to the
 * list passed in. Without a plan, the fragment depends on the number of cards and on their flags.
 */
package com.pellaTia.apptc20.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pellaTia.apptc20.adapter.EspositoriAdapter;
import com.pellaTia.apptc20.commons.R;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What an exhibitor opens, as preparaAperturaEspositore chooses it from its plan and its cards. */
@RunWith(RobolectricTestRunner.class)
public class EspositoriListaFragmentTest {

	/**
	 * A bare activity built through Robolectric is both the context and the starter of the browser
	 * Intent, whose launch shadowOf can then read back.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** The exhibitors of ESPOSITORI as the server sends them (compact), listed by name. */
	private EspositoriAdapter espositori(String... items) throws Exception {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		// Binds each row's text view to the exhibitor's _TITOLO.
		map.put(R.id.espositori_list_item_text, "_TITOLO");
		String xml = "<data>" + String.join("", items) + "</data>";
		return new EspositoriAdapter(activity, map, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new String[] { "_TITOLO" });
	}

	/**
	 * Puts the given cards under Schede; campi carries extra fields such as coordinates or a plan.
	 */
	private static String espositore(int id, String titolo, String campi, String... schede) {
		return "<item id=\"" + id + "\"><_ID_ESPOSITORE>" + id + "</_ID_ESPOSITORE><_TITOLO>" + titolo + "</_TITOLO>" + campi
				+ "<Schede>" + String.join("", schede) + "</Schede></item>";
	}

	private static String scheda(int id, String descrizione, String campi) {
		return "<item id=\"" + id + "\"><_ID_SCHEDA>" + id + "</_ID_SCHEDA><_DESCRIZIONE>" + descrizione + "</_DESCRIZIONE>" + campi + "</item>";
	}

	@Test
	public void anExhibitorWithAPlanOpensThePlanOnItsStand() throws Exception {
		EspositoriAdapter adapter = espositori(espositore(1, "Cardiotech", "<_COORDINATAX>0.20</_COORDINATAX><_COORDINATAY>0.30</_COORDINATAY>"
				+ "<Planimetria><_ID_PLANIMETRIA>4</_ID_PLANIMETRIA><URL>files/img/planimetria.png</URL></Planimetria>",
				scheda(101, "Defibrillatori", "<_F_LINK_ESTERNI_DESCRIZIONE>1</_F_LINK_ESTERNI_DESCRIZIONE>")));
		ArrayList<String> planAperte = new ArrayList<String>();

		// Position 0 is the only exhibitor, and planAperte collects the plan ids that the call
		// opens.
		EspositoriListaFragment.FragAndExtras apertura = EspositoriListaFragment.preparaAperturaEspositore(0, adapter, planAperte, activity);
		assertEquals(PlanFragment.class, apertura.getFrag().getClass());
		Bundle extras = apertura.getExtras();
		// The extras carry the plan id and image path, the stand's coordinates as text, the
		// exhibitor's title, and the first card's description and link flag.
		assertEquals(List.of("4", "files/img/planimetria.png", "0.20", "0.30", "Cardiotech", "Defibrillatori", "1"),
				List.of(extras.getString("planimetria"), extras.getString("URL"), extras.getString("centerX"), extras.getString("centerY"),
						extras.getString("titolo"), extras.getString("descrizione"), extras.getString("fLinkEsterni")));
		// The plan's id is added to the list the caller passed.
		assertEquals(List.of("4"), planAperte);
	}

	@Test
	public void withoutAPlanOneCardOpensItsTextOrItsLinkAndSeveralCardsOrAPosterOnlyTheBookcase() throws Exception {
		EspositoriAdapter adapter = espositori(
				espositore(1, "Alfa", "", scheda(11, "Farmaci", "")),
				espositore(2, "Beta", "", scheda(21, "http://beta.example/stand", "<_F_LINK_ESTERNI_DESCRIZIONE>0</_F_LINK_ESTERNI_DESCRIZIONE>")),
				espositore(3, "Delta", "", scheda(31, "Prima", ""), scheda(32, "Seconda", "")),
				espositore(4, "Epsilon", "", scheda(41, "Locandina", "<_F_SOLO_LOCANDINA>1</_F_SOLO_LOCANDINA>")),
				espositore(5, "Gamma", "", scheda(51, "HTTP://gamma.example", "<_F_LINK_ESTERNI_DESCRIZIONE>1</_F_LINK_ESTERNI_DESCRIZIONE>")));

		// With no plan list, the single plain card opens its detail, and the node handed over is
		// that card's, whose first child holds id 11.
		EspositoriListaFragment.FragAndExtras alfa = EspositoriListaFragment.preparaAperturaEspositore(0, adapter, null, activity);
		assertEquals(EspositoreDettaglioFragment.class, alfa.getFrag().getClass());
		assertEquals("11", ((EspositoreDettaglioFragment) alfa.getFrag()).getSchedaNode().getFirstChild().getTextContent());
		// A single link card flagged 0 opens inside the app in a WebPageFragment.
		assertEquals(WebPageFragment.class, EspositoriListaFragment.preparaAperturaEspositore(1, adapter, null, activity).getFrag().getClass());
		// Two cards lead to the bookcase, as does a single card flagged _F_SOLO_LOCANDINA on the
		// next row.
		assertEquals(EspositoriBookCaseFragment.class, EspositoriListaFragment.preparaAperturaEspositore(2, adapter, null, activity).getFrag().getClass());
		assertEquals(EspositoriBookCaseFragment.class, EspositoriListaFragment.preparaAperturaEspositore(3, adapter, null, activity).getFrag().getClass());

		// A link card flagged 1 opens nothing in the app: the call returns null and starts a VIEW
		// Intent that keeps the upper-case scheme as written.
		assertNull(EspositoriListaFragment.preparaAperturaEspositore(4, adapter, null, activity));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("HTTP://gamma.example", browser.getDataString());
	}
}
