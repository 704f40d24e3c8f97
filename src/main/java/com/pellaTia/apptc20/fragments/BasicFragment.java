/*
 * Dialog fragment base class holding one WauXMLDomParser that code outside can read or replace
 * through its getter and setter.
 */
package com.pellaTia.apptc20.fragments;

import android.app.DialogFragment;

import com.pellaTia.apptc20.xml.WauXMLDomParser;

public class BasicFragment extends DialogFragment {
	protected WauXMLDomParser domParser;
	
	public WauXMLDomParser getDomParser() {
		return domParser;
	}
	
	public void setDomParser(WauXMLDomParser domParser) {
		this.domParser = domParser;
	}
	
}
