package com.pellaTia.apptc20.drawerLeft;

import android.graphics.drawable.Drawable;
import android.text.Html;

import org.w3c.dom.NodeList;

/**
 * rappresenta una sezione di navigazione
 *
 */
public class Sezione {

    public enum TipoSezione {
        INDIETRO, HOME, INFORMAZIONI, DOCUMENTI, PROGRAMMA, ESPOSITORI, LUOGHI, WEB, MENU_EVENTO,LISTA_EVENTI,MENU_APP,
        DATI_APP,ITEM_EVENTO,EPOSTER,LIVE,ADVERTISING_APP,ADVERTISING_EVENTO,FOTO_MANAGER,CHAT,TELEVOTER,PROGRAMMA_CARTACEO
    }

    private String nomeSezione;
    private Drawable iconaSezione;
    private TipoSezione tipoSezione;
    private String url;
    private String idSezione;
	private String f_help;
	private String f_collass;
    private String param2;
    private String f_link_esterni;
    private NodeList coloriBottoni;
    private NodeList pulsanti;

    public Sezione (String nomeSezione,Drawable iconaSezione,TipoSezione tipoSezione,String idSezione,String f_help,String f_collass) {
        if( nomeSezione.length() >1 && nomeSezione.toUpperCase().equals(nomeSezione)) {
            this.nomeSezione=(nomeSezione.substring(0,1).toUpperCase())+(nomeSezione.substring(1).toLowerCase());
        } else {
            this.nomeSezione=nomeSezione;
        }
        this.iconaSezione=iconaSezione;
        this.tipoSezione=tipoSezione;
        this.idSezione=idSezione;
		this.setF_help(f_help);
		this.setF_collass(f_collass);

    }

    public String getNomeSezione() {
        return nomeSezione;
    }

    public void setNomeSezione(String nomeSezione) {
        this.nomeSezione = nomeSezione;
    }

    public Drawable getIconaSezione() {
        return iconaSezione;
    }

    public void setIconaSezione(Drawable iconaSezione) {
        this.iconaSezione = iconaSezione;
    }

    public TipoSezione getTipoSezione() {
        return tipoSezione;
    }

    public void setTipoSezione(TipoSezione tipoSezione) {
        this.tipoSezione = tipoSezione;
    }

	public String getUrl() {
        return url!=null?Html.fromHtml(url).toString():"";
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static TipoSezione getTipoSezionePerCodice(String codice) {
        if( codice==null) {
            throw new IllegalArgumentException("Non ammetto un codice sezione nullo");
        } else if( "INDIETRO".equals(codice)) {
            return TipoSezione.INDIETRO;
        } else if( "HOME".equals(codice)) {
            return TipoSezione.HOME;
        } else if( "DOCUMENTI".equals(codice)) {
            return TipoSezione.DOCUMENTI;
        } else if( "INFORMAZIONI".equals(codice) || "INFORMAZIONI_APP".equals(codice)) {
            return TipoSezione.INFORMAZIONI;
        } else if( "LUOGHI".equals(codice)|| "LUOGHI_APP".equals(codice)) {
            return TipoSezione.LUOGHI;
        } else if( "PROGRAMMA".equals(codice)) {
            return TipoSezione.PROGRAMMA;
		} else if( "EPOSTER".equals(codice)) {
			return TipoSezione.EPOSTER;
		} else if( "LIVE".equals(codice)) {
			return TipoSezione.LIVE;
        } else if( "ESPOSITORI".equals(codice)) {
            return TipoSezione.ESPOSITORI;
        } else if( "WEB".equals(codice)) {
            return TipoSezione.WEB;
        } else if( "MENU_EVENTO".equals(codice)) {
            return TipoSezione.MENU_EVENTO;
        } else if( "LISTA_EVENTI".equals(codice)) {
            return TipoSezione.LISTA_EVENTI;
        } else if( "MENU_APP".equals(codice)) {
            return TipoSezione.MENU_APP;
        } else if( "DATI_APP".equals(codice)) {
            return TipoSezione.DATI_APP;
        } else if( "ITEM_EVENTO".equals(codice)) {
            return TipoSezione.ITEM_EVENTO;
        } else if( "LIVE".equals(codice)) {
            return TipoSezione.LIVE;
		} else if( "ADVERTISING_APP".equals(codice)) {
			return TipoSezione.ADVERTISING_APP;
		} else if( "ADVERTISING_EVENTO".equals(codice)) {
			return TipoSezione.ADVERTISING_EVENTO;
		} else if( "FOTO_MANAGER".equals(codice)) {
			return TipoSezione.FOTO_MANAGER;
		} else if( "CHAT".equals(codice)) {
			return TipoSezione.CHAT;
		} else if( "TELEVOTER".equals(codice)) {
			return TipoSezione.TELEVOTER;
		} else if( "PROGRAMMA_CARTACEO".equals(codice) || "PROGRAMMA_CARTACEO_ZIP".equals(codice)) {
			return TipoSezione.PROGRAMMA_CARTACEO;
		} else {
            throw new IllegalArgumentException("Codice di sezione non conosciuto: "+codice);
        }
    }

    public String getIdSezione() {
        return idSezione;
    }

    public void setIdSezione(String idSezione) {
        this.idSezione = idSezione;
    }

	public String getF_help() {
		return f_help;
	}

	public void setF_help(String f_help) {
		this.f_help = f_help;
	}

	public String getF_collass() {
		return f_collass;
	}

	public void setF_collass(String f_collass) {
		this.f_collass = f_collass;
	}

    public String getParam2() {
        return param2;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public String getF_link_esterni() {
        return f_link_esterni;
    }

    public void setF_link_esterni(String f_link_esterni) {
        this.f_link_esterni = f_link_esterni;
    }

    public NodeList getColoriBottoni() {
        return coloriBottoni;
    }

    public void setColoriBottoni(NodeList coloriBottoni) {
        this.coloriBottoni = coloriBottoni;
    }

    public NodeList getPulsanti() {
        return pulsanti;
    }

    public void setPulsanti(NodeList pulsanti) {
        this.pulsanti = pulsanti;
    }
}
