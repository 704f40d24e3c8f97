package com.pellaTia.apptc20.utils;

import java.io.File;

/**
 * Interfaccia col compito di modificare un url da remoto a locale e restituire l'effettivo local path del file
 */
public interface UrlCreator {
	/**
	 * Returns the remote address for the given id, or null when none is known.
	 */
	public String getRemoteUrl(String idSezione);

	/**
	 * Trova il file su disco per una determinata sezione
	 * 
	 * @param idSezione
	 * @return
	 */
	public File getFileForSezione(String idSezione);
}
