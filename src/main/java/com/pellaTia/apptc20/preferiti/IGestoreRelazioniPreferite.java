package com.pellaTia.apptc20.preferiti;

import java.util.Set;

/**
 * Favourite state for relations, keyed by relation id; a relation that was never set counts as not
 * favourite.
 */
public interface IGestoreRelazioniPreferite {

	/**
	 * Imposta la relazione come preferita.
	 * 
	 * @param idRelazione idRelazione della relazione
	 */
	public void impostaComePreferita(String idRelazione);

	/**
	 * Imposta la relazione come non preferita.
	 * 
	 * @param idRelazione idRelazione della relazione
	 */
	public void impostaComeNonPreferita(String idRelazione);

	/**
	 * Indica se la relazione è stata impostata come preferita.
	 * 
	 * @param idRelazione idRelazione della relazione
	 * @return true se la relazione è preferita
	 */
	public boolean isRelazionePreferita(String idRelazione);

	/**
	 * Fornisce l'insieme di id delle relazioni preferite, se esistono, altrimenti un
	 * insieme vuoto
	 * 
	 * @return insieme di id delle relazioni preferite, se esistono, altrimenti un
	 * insieme vuoto
	 */
	public Set<String> getListaRelazioniPreferite();

}
