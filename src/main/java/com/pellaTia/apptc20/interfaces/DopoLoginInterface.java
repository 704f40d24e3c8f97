/*
 * Declares two no-argument callbacks, risucito and fallito, for implementers.
 */
package com.pellaTia.apptc20.interfaces;

public interface DopoLoginInterface {
	
	public void risucito();
	
	public void fallito();

}
