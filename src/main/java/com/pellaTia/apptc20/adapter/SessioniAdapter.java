package com.pellaTia.apptc20.adapter;

import android.content.Context;

import com.pellaTia.apptc20.xml.WauXMLAdapter;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SessioniAdapter extends WauXMLAdapter{
	
	public SessioniAdapter(Context context, int resource,
			HashMap<Integer, String> textViewFieldTags,
			HashMap<Integer, String> convertionTable, String idEvento,
			WauXMLDomParser domParser) throws ParserConfigurationException,
			SAXException, IOException {
		super(context, resource, textViewFieldTags, convertionTable, idEvento,
				domParser);
	}
	
	public SessioniAdapter(Context context, int resource, HashMap<Integer, String> textViewFieldTags, WauXMLDomParser domParser, String[] sortingFields, Integer header, boolean isSectioned, String conditionField, String conditionValueRegExp){
		super(context, resource, textViewFieldTags, domParser, sortingFields, header, isSectioned, conditionField, conditionValueRegExp);
	}
}
