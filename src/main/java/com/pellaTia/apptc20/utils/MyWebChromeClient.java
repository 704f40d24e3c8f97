package com.pellaTia.apptc20.utils;

import android.webkit.WebChromeClient;

/**
 * Potrebbe servire per avere un elenco di quello che succede nel gestore di webview.
 */
public class MyWebChromeClient extends WebChromeClient {
}
