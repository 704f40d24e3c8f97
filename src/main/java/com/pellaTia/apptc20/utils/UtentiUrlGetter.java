/*
 * Builds GET request URLs for the server whose base address is the R.string.indirizzo resource.
 * Five builders branch on isMulti: true targets the "_app.do" endpoints and sends idElemento as an
 * Android-app id parameter, while false targets the plain ".do" endpoints and sends it as
 * _ID_EVENTO. Many URLs also carry the device's Settings.Secure.ANDROID_ID as IdDevice. Only
 * passwords and, at registration, first and last names pass through enc. Every other value is
 * appended as given, so callers must pass text that is already safe inside a query string. The
 * methods share no state and can be called in any order.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.Html;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.pellaTia.apptc20.commons.R;

public class UtentiUrlGetter {

    /**
     * Login URL. The two branches differ in more than the endpoint: the multi branch sends
     * sprq=FROMAPP and _V_ID_ANDROID, while the single-event branch sends sprq=TRACE and
     * _ID_EVENTO.
     */
    public static String getLoginUrl(Context context, boolean isMulti, String usr, String pwd, String idElemento) {
        StringBuilder sb = new StringBuilder();
        if (isMulti) {
            sb.append(context.getResources().getString(R.string.indirizzo) + "partecipanti_app.do?fun=getAll&_EMAIL=");
            // Html.fromHtml turns HTML entities in the e-mail into plain characters before it is
            // appended; for example, "&amp;" becomes "&".
            sb.append(Html.fromHtml(usr).toString());
            sb.append("&sprq=FROMAPP&_PASSWORD=");
            // Percent-encoding keeps reserved characters from splitting the query. For example,
            // the password "a&b c" is sent as "a%26b+c".
            sb.append(enc(pwd));
            sb.append("&_V_ID_ANDROID=");
            sb.append(idElemento);
        } else {
            sb.append(context.getResources().getString(R.string.indirizzo) + "partecipanti.do?fun=getAll&_EMAIL=");
            sb.append(usr);
            sb.append("&sprq=TRACE&_PASSWORD=");
            sb.append(enc(pwd));
            sb.append("&_ID_EVENTO=");
            sb.append(idElemento);
        }
        // Only the single-event URL is unescaped as a whole; the multi URL unescapes just the e-mail
        return isMulti ? sb.toString() : Html.fromHtml(sb.toString()).toString();
    }

    /**
     * Access-code check URL. The access code is appended unencoded, so a code containing "&" or
     * "=" would change the query.
     */
    public static String getControllaAccesscodeUrl(Context context, boolean isMulti, String accessCode, String idElemento) {
        StringBuilder sb = new StringBuilder();
        if (isMulti) {
            sb.append(context.getResources().getString(R.string.indirizzo) + "accesscode_app.do?fun=getAll&sprq=FROMAPP&_ACCESSCODE=");
            sb.append(accessCode);
            sb.append("&_V_ID_ANDROID=");
            sb.append(idElemento);
        } else {
            sb.append(context.getResources().getString(R.string.indirizzo) + "accesscode.do?fun=getAll&sprq=FROMAPP&_ACCESSCODE=");
            sb.append(accessCode);
            sb.append("&_ID_EVENTO=");
            sb.append(idElemento);
        }
        return sb.toString();
    }

    /**
     * Registration URL. The multi branch sends the id as _ID_ANDROID, not the _V_ID_ANDROID used
     * by the other multi URLs. soloCale is appended directly after the IdDevice value with no
     * separator, so the caller must supply its own leading "&name=" if it is meant to be a
     * separate parameter. A null soloCale is appended as the text "null".
     */
    public static String getRegistraUtenteUrl(Context context, boolean isMulti, String nome, String cognome, String usr, String pwd, String accessCode, String idElemento, String soloCale) {
        StringBuilder sb = new StringBuilder();
        if (isMulti) {
            sb.append(context.getResources().getString(R.string.indirizzo) + "partecipanti_app.do?fun=insertFromApp&_NOME=");
            sb.append(enc(nome));
            sb.append("&_COGNOME=");
            sb.append(enc(cognome));
            sb.append("&_ACCESSCODE=");
            sb.append(accessCode);
            sb.append("&_ID_ANDROID=");
            sb.append(idElemento);
            sb.append("&_EMAIL=");
            sb.append(usr);
            sb.append("&_PASSWORD=");
            sb.append(enc(pwd));
            sb.append("&!nativeeditor_status=inserted&IdDevice=");
            // ANDROID_ID is read through the ContentResolver on every call, so a Context with a
            // usable ContentResolver is required.
            sb.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            sb.append(soloCale);
        } else {
            sb.append(context.getResources().getString(R.string.indirizzo) + "partecipanti.do?fun=insertFromApp&_NOME=");
            sb.append(enc(nome));
            sb.append("&_COGNOME=");
            sb.append(enc(cognome));
            sb.append("&_ACCESSCODE=");
            sb.append(accessCode);
            sb.append("&_ID_EVENTO=");
            sb.append(idElemento);
            sb.append("&_EMAIL=");
            sb.append(usr);
            sb.append("&_PASSWORD=");
            sb.append(enc(pwd));
            sb.append("&!nativeeditor_status=inserted&IdDevice=");
            sb.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            sb.append(soloCale);
        }
        return sb.toString();
    }

    /**
     * Group-list URL. The e-mail is sent here as _V_EMAIL rather than the _EMAIL used by the other
     * builders.
     */
    public static String getGruppiPerPartecipanteUrl(Context context, boolean isMulti, String usr, String idElemento) {
        StringBuilder sb = new StringBuilder();
        if (isMulti) {
            sb.append(context.getResources().getString(R.string.indirizzo) + "gruppi_app.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=");
            sb.append(usr);
            sb.append("&_V_ID_ANDROID=");
            sb.append(idElemento);
            sb.append("&IdDevice=");
            sb.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } else {
            sb.append(context.getResources().getString(R.string.indirizzo) + "gruppi.do?fun=getAll&sprq=FROMAPP&_V_EMAIL=");
            sb.append(usr);
            sb.append("&_ID_EVENTO=");
            sb.append(idElemento);
            sb.append("&IdDevice=");
            sb.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        return sb.toString();
    }

    /**
     * Access-code update URL, using fun=upd with status "updated". The username is appended raw,
     * unlike the password in the login URL.
     */
    public static String getAggiungiAccesscodeUrl(Context context, boolean isMulti, String username, String accessCode, String idElemento) {
        StringBuilder sb = new StringBuilder();
        if (isMulti) {
            sb.append(context.getResources().getString(R.string.indirizzo) + "accesscode_app.do?fun=upd&!nativeeditor_status=updated&_V_ID_ANDROID=");
            sb.append(idElemento);
            sb.append("&_ACCESSCODE=");
            sb.append(accessCode);
            sb.append("&_EMAIL=");
            sb.append(username);
            sb.append("&IdDevice=");
            sb.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } else {
            sb.append(context.getResources().getString(R.string.indirizzo) + "accesscode.do?fun=upd&!nativeeditor_status=updated&_ID_EVENTO=");
            sb.append(idElemento);
            sb.append("&_ACCESSCODE=");
            sb.append(accessCode);
            sb.append("&_EMAIL=");
            sb.append(username);
            sb.append("&IdDevice=");
            sb.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }
        return sb.toString();
    }

    /**
     * Has no isMulti branch and always targets the single-event accesscode.do endpoint. It differs
     * from getPermessoAbstract only in its sprq value.
     */
    public static String getPermessoAtti(Context context, String idEvento, String mail) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getResources().getString(R.string.indirizzo) + "accesscode.do?fun=getAll&sprq=FORATTIONLINE&");
        sb.append("_ID_EVENTO=");
        sb.append(idEvento);
        sb.append("&_EMAIL=");
        sb.append(mail);
        sb.append("&IdDevice=");
        sb.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return sb.toString();
    }

    /**
     * Has the same shape as getPermessoAtti, but with sprq=FORABSTRACT.
     */
    public static String getPermessoAbstract(Context context, String idEvento, String mail) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getResources().getString(R.string.indirizzo) + "accesscode.do?fun=getAll&sprq=FORABSTRACT&");
        sb.append("_ID_EVENTO=");
        sb.append(idEvento);
        sb.append("&_EMAIL=");
        sb.append(mail);
        sb.append("&IdDevice=");
        sb.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return sb.toString();
    }

    /**
     * Survey submission URL. risposte is appended verbatim as IdRisposte, so the caller decides
     * how the answers are formatted. No IdDevice is sent.
     */
    public static String getInvioSurvey(Context context, String idEvento, String mail, String risposte) {
        StringBuilder sb = new StringBuilder();
        sb.append(context.getResources().getString(R.string.indirizzo) + "surveyrispostedate.do?fun=upd&!nativeeditor_status=inserted&");
        sb.append("_ID_EVENTO=");
        sb.append(idEvento);
        sb.append("&_EMAIL=");
        sb.append(mail);
        sb.append("&IdRisposte=");
        sb.append(risposte);
        return sb.toString();
    }

    /**
     * String.valueOf turns a null argument into the text "null", so a null password or name is
     * sent as "null" instead of throwing. UTF-8 is a charset every Java platform must support, so
     * the catch branch, which returns the text unencoded, is not expected to run.
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(s);
        }
    }

}
