/*
 * Data-loading result states, each mapped to a string resource id for the user message. NO_ERROR
 * has no entry, so looking it up returns null.
 */
package com.pellaTia.apptc20.utils;

import java.util.Hashtable;

public class Constants {

    public enum Status {
        NO_ERROR,
        DATA_NOT_UPDATED,
        CONNECTION_ERROR,
        IO_ERROR,
        DATA_NOT_YET_AVAILABLE
    }

    /**
     * Filled once by the static block at class load; Hashtable throws on a null key.
     */
    public static Hashtable<Status, Integer> messagesMap = new Hashtable<Status, Integer>();

    static {
        messagesMap.put(Status.DATA_NOT_UPDATED, com.pellaTia.apptc20.commons.R.string.events_warning);
        messagesMap.put(Status.CONNECTION_ERROR, com.pellaTia.apptc20.commons.R.string.events_error);
        messagesMap.put(Status.IO_ERROR, com.pellaTia.apptc20.commons.R.string.events_error);
        messagesMap.put(Status.DATA_NOT_YET_AVAILABLE, com.pellaTia.apptc20.commons.R.string.data_not_yet_available);
    }
}
