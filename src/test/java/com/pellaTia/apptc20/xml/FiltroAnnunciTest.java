package com.pellaTia.apptc20.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

/** filterTwoDates as the ads use it: an ad is shown while today lies in its dates, for its item. */
public class FiltroAnnunciTest {

	/**
	 * Item 1 has no item, 2 belongs to "-1" and 3 to "103". Item 4 has expired, and 5, also for
	 * "103", begins in 2098.
	 */
	private static final String ADS = "<data>"
			+ "<item id=\"1\"><_D_INIZIO>2024-01-01 00:00:00</_D_INIZIO><_D_FINE>2099-12-31 23:59:59</_D_FINE></item>"
			+ "<item id=\"2\"><_ID_ITEM>-1</_ID_ITEM><_D_INIZIO>2024-01-01 00:00:00</_D_INIZIO><_D_FINE>2099-12-31 23:59:59</_D_FINE></item>"
			+ "<item id=\"3\"><_ID_ITEM>103</_ID_ITEM><_D_INIZIO>2024-01-01 00:00:00</_D_INIZIO><_D_FINE>2099-12-31 23:59:59</_D_FINE></item>"
			+ "<item id=\"4\"><_D_INIZIO>2020-01-01 00:00:00</_D_INIZIO><_D_FINE>2020-12-31 23:59:59</_D_FINE></item>"
			+ "<item id=\"5\"><_ID_ITEM>103</_ID_ITEM><_D_INIZIO>2098-01-01 00:00:00</_D_INIZIO><_D_FINE>2099-12-31 23:59:59</_D_FINE></item>"
			+ "</data>";

	private static List<String> validi(String item) throws Exception {
		WauXMLDomParser p = new WauXMLDomParser(new ByteArrayInputStream(ADS.getBytes("UTF-8")));
		// Dates are compared with today, so the fixtures end in 2099 to stay current.
		p.filterTwoDates("_D_INIZIO", "_D_FINE", "_ID_ITEM", item);
		return p.getFilteredItems();
	}

	@Test
	public void keepsTheAdsOfTheItemThatAreRunningToday() throws Exception {
		// the start-up ads have no item; the expired one is left out
		assertEquals(List.of("1"), validi(null));
		// An empty item counts like null.
		assertEquals(List.of("1"), validi(""));
		// the hub's own ads, then an item's: one not begun yet is left out
		assertEquals(List.of("2"), validi("-1"));
		assertEquals(List.of("3"), validi("103"));
		// Ads with no item are not offered for a named one.
		assertEquals(List.of(), validi("104"));
	}
}
