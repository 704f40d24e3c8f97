/*
 * Parses a three-item document and checks index and id lookups before and after filtering on
 * _ID_EVENTO.
 */
package com.pellaTia.apptc20.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;

public class WauXMLDomParserTest {

	private static WauXMLDomParser parser(String xml) throws Exception {
		return new WauXMLDomParser(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void filtersItemsByFieldAndFindsThemById() throws Exception {
		WauXMLDomParser p = parser("<data><item id=\"1\"><_TITOLO>Sala A</_TITOLO><_ID_EVENTO>1</_ID_EVENTO></item>"
				+ "<item id=\"2\"><_TITOLO>Sala B</_TITOLO><_ID_EVENTO>2</_ID_EVENTO></item>"
				+ "<item id=\"3\"><_TITOLO>Sala C</_TITOLO><_ID_EVENTO>1</_ID_EVENTO></item></data>");
		assertEquals(3, p.getItemsLength());
		// Index 1 is the second item, whose id attribute is "2".
		assertEquals("2", p.getItemIdByIndex(1));

		p.setFilter("_ID_EVENTO", "1");
		p.filter();
		ArrayList<String> attesi = new ArrayList<String>();
		attesi.add("1");
		attesi.add("3");
		assertEquals(attesi, p.getFilteredItems());
		// After filter, the length counts only the kept items 1 and 3, not the three parsed.
		assertEquals(2, p.getItemsLength());
		// getItem looks up by id attribute, and getChildWithName returns the named child element
		// whose text is read.
		assertEquals("Sala C", p.getChildWithName(p.getItem("3"), "_TITOLO").getTextContent());
		assertNull(p.getItem("9"));
	}
}
