/*
 * Builds request URLs for the roll, photo and exhibitor-photo endpoints by appending query strings
 * to the base address in R.string.indirizzo. It also maps section keys to the local XML files they
 * are stored in. The insert, edit and delete builders append their id and description arguments as
 * given. getRemoteUrl and getFileForSezione together give FotoManagerFileFinder the source and
 * destination for a section key.
 */
package com.pellaTia.apptc20.fragments.fotoManager;

import android.content.Context;
import android.net.Uri;

import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.utils.XmlUrlCreator;

import java.io.File;

public class FotoManagerUrlGetter {

	public static String getInsertRollUrl(Context context, String idEvento, String descrizione){
		String urlLink = context.getResources().getString(R.string.indirizzo) + "rolls.do?fun=upd&_ID_EVENTO=" + idEvento + "&_N_ORDINE=1&gr_id=1412944724565&Description=" + descrizione +"&!nativeeditor_status=inserted";
		return urlLink;
	}
	
	/**
	 * Edit and delete differ from insert only in passing idRoll as gr_id and in the
	 * !nativeeditor_status value.
	 */
	public static String getEditRollUrl(Context context, String idEvento, String descrizione, String idRoll){
		String urlLink = context.getResources().getString(R.string.indirizzo) + "rolls.do?fun=upd&_ID_EVENTO=" + idEvento + "&_N_ORDINE=1&gr_id=" + idRoll + "&Description=" + descrizione + "&!nativeeditor_status=updated";
		return urlLink;
	}
	
	public static String getDeleteRollUrl(Context context, String idEvento, String idRoll){
		String urlLink = context.getResources().getString(R.string.indirizzo) + "rolls.do?fun=upd&_ID_EVENTO=" + idEvento + "&_N_ORDINE=1&gr_id=" + idRoll + "&!nativeeditor_status=deleted";
		return urlLink;
	}
	
	public static String getDeletePhotoUrl(Context context, String idFoto){
		String urlLink = context.getResources().getString(R.string.indirizzo) + "foto.do?dummy=1412952470947&fun=upd&Id=" + idFoto + "&!nativeeditor_status=deleted";
		return urlLink;
	}
	
	public static String getInsertPhotoUrl(Context context, String idRoll, String descrizione){
		String urlLink = context.getResources().getString(R.string.indirizzo) + "foto.do?fun=uploadFotoFromApp&mode=html5&!nativeeditor_status=inserted&_ID_ROLL=" + idRoll + "&_TITOLO=" + descrizione;
		return urlLink;
	}
	
	public static String getUpdatePhotoUrl(Context context, String idFoto, String descrizione){
		String urlLink = context.getResources().getString(R.string.indirizzo) + "foto.do?dummy=1412954231712&fun=upd&!nativeeditor_status=updated&_ID_FOTO=" + idFoto + "&_TITOLO=" + descrizione;
		return urlLink;
	}
	
	public static String getUpdatePhotoExpUrl(Context context, String idFoto, String descrizione){
		String urlLink = context.getResources().getString(R.string.indirizzo) + "model.do?model=FOTO_SCHEDE_ESPOSITORI&fun=upd&!nativeeditor_status=updated&_ID_FOTO=" + idFoto + "&_DESCRIZIONE=" + descrizione;
		return urlLink;
	}
	
	public static String getInsertPhotoExpUrl(Context context, String idEvento, String idExp, String descrizione){
		String urlLink = context.getResources().getString(R.string.indirizzo) + "model.do?model=FOTO_SCHEDE_ESPOSITORI&ISIOS=true&fun=upd&mode=html5&!nativeeditor_status=inserted&ph=FOTO_FILE_PLACEHOLDER&_ID_SCHEDA=" + idExp + "&_DESCRIZIONE=" + descrizione;
		return urlLink;
	}
	
	public static String getDeletePhotoExpUrl(Context context, String idFoto){
		String urlLink = context.getResources().getString(R.string.indirizzo) + "model.do?model=FOTO_SCHEDE_ESPOSITORI&fun=upd&!nativeeditor_status=deleted&_ID_FOTO=" + idFoto;
		return urlLink;
	}
	
	/**
	 * Maps a section key to the URL its photo list is fetched from. Keys containing "R#" or "E#"
	 * take the text after the first "#", URI-encoded: for "R#12" the result is indirizzo +
	 * "foto.do?fun=getAll&_ID_ROLL=12". "R#" is tested first, so a key containing both uses the
	 * roll form. "FOTO_MANAGER" goes through XmlUrlCreator; any other key yields null.
	 */
	public static String getRemoteUrl(Context context, String addendum){
		String result;
		if (addendum.contains("R#")){
			String[] splitted = addendum.split("#");
			String idRoll = splitted[1];
			result = context.getResources().getString(R.string.indirizzo) + "foto.do?fun=getAll&_ID_ROLL=" + Uri.encode(idRoll);
		}
		else if(addendum.contains("E#")){
			String[] splitted = addendum.split("#");
			String idExp = splitted[1];
			result = context.getResources().getString(R.string.indirizzo) + "model.do?model=FOTO_SCHEDE_ESPOSITORI&fun=getAll&_ID_SCHEDA=" + Uri.encode(idExp);
		}
		else if(addendum.equals("FOTO_MANAGER")){
			result = new XmlUrlCreator(context).getRemoteUrl("FOTO_MANAGER");
		}
		else {
			result = null;
		}
		return result;
	}
	
	/**
	 * Both branches give the same path, filesDir/value.xml, so "R#12" becomes R#12.xml.
	 * "FOTO_MANAGER" contains an E and maps to FOTO_MANAGER.xml. A value with neither letter
	 * returns null.
	 */
	public static File getFileForSezione(Context context, String value){
		if (value.contains("E")){
			return new File(context.getFilesDir().getAbsolutePath() + File.separator + value + ".xml");
			
		}
		else if (value.contains("R")){
			return new File(context.getFilesDir().getAbsolutePath() + File.separator + value + ".xml");
		}
		return null;
	}
}
