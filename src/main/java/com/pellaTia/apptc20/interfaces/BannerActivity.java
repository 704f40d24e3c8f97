/*
 * Lets callers set drawer and sponsor visibility and read sponsor visibility.
 */
package com.pellaTia.apptc20.interfaces;

public interface BannerActivity {
	
	public void setDrawerVisibility(int visibility);
	
	public void setSponsorVisibility(int visibility);
	
	public int getSponsorVisibility();

}
