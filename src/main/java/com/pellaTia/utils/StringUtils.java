/*
 * Reads a string as a true/false flag by searching it for certain characters.
 */
package com.pellaTia.utils;

public class StringUtils {
	public static boolean string2logic(String v){
		boolean res=false;
		if (v!=null){
			v=v.toLowerCase();
			// Any matching character anywhere counts: "Yes" gives true.
			if (v.indexOf('y')>=0)
				res=true;
			else if (v.indexOf('s')>=0)
				res=true;
			else if (v.indexOf('1')>=0)
				res=true;
		}
		return res;
	}

}
