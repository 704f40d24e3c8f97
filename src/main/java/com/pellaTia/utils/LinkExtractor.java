/*
 * Collects every web-URL match found in a text, in the order the matches appear, using the
 * platform's URL pattern.
 */
package com.pellaTia.utils;

import android.util.Patterns;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

public class LinkExtractor {
	
	public static List<String> extractLinks(String text) {
		List<String> links = new LinkedList<String>();
		// A null text yields an empty list.
		if (text != null){
			Matcher m = Patterns.WEB_URL.matcher(text);
			while (m.find()) {
				String url = m.group();
				links.add(url);
			}
		}
		return links;
	}

}
