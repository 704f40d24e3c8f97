/*
 * Callback receiving a Fragment and the position of an item selected there.
 */
package com.pellaTia.androidAppUtils;

import android.app.Fragment;

public interface OnRowSelectedListener
{
  void onFragmentItemSelected(Fragment f, Integer pos);
}
