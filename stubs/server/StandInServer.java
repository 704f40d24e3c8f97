/*
 * Stand-in for the app's backend, which can't be had. It serves the XML data folder the way the
 * app reads it and keeps what the app writes in memory, so that a later read shows it. JDK only,
 * listening on 127.0.0.1.
 *
 * Start:  java stubs/server/StandInServer.java [--single] [--port 8765] stubs/data
 *         (--single: MULTIMenu is empty, so the app runs as a single-event app on its first event)
 * Tests:  HttpServer s = StandInServer.start(8765, Paths.get("stubs/data"), false); ... s.stop(0);
 *
 * GET <name>.do?<query> reads <name>.xml (model.do?model=M reads model_M.xml): the items that
 * match the query (see matches) are sent whole (getAll) or as the first one's fields (getOne);
 * some replies are computed (see read). fun=upd / insertFromApp write into the same lists (see
 * write); an upload carries its image as the request's body. Any other path is a file under
 * files/, or an uploaded image. A data file edited while the server runs is
 * read again, dropping the writes made to it.
 * A date written OGGI in the data (alone or before a time) is served as today's (see oggi).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

public class StandInServer {

	/** Query parameters that never select items. */
	static final Set<String> CONTROL = Set.of("fun", "model", "sprq", "Lingua", "IdDevice", "DataConfronto",
			"!nativeeditor_status", "EmailEvento", "EmailApp");
	static final String IS_NULL = "#_IS_NULL_#";
	static final DateTimeFormatter MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	static final DateTimeFormatter SEC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** modifiche.do: the lists behind each section; a change to one of them dates the section anew. */
	static final Map<String, List<String>> SECTIONS = Map.ofEntries(
			Map.entry("HOME", List.of("eventi")), Map.entry("ITEM_EVENTO", List.of("eventi")),
			Map.entry("LISTA_EVENTI", List.of("eventi")), Map.entry("MENU_EVENTO", List.of("sezionieventi")),
			Map.entry("MENU_APP", List.of("menuapp")), Map.entry("DATI_APP", List.of("apps")),
			Map.entry("PROGRAMMA", List.of("programma")), Map.entry("PROGRAMMA_CARTACEO", List.of("model_PROGRAMMA")),
			Map.entry("ESPOSITORI", List.of("model_ESPOSITORI")),
			Map.entry("INFORMAZIONI", List.of("model_INFO_TREE", "categorie_info_app")),
			Map.entry("LUOGHI", List.of("luoghi", "luoghi_app")), Map.entry("EPOSTER", List.of("eposter")),
			Map.entry("ADVERTISING_APP", List.of("advertisingapp")), Map.entry("ADVERTISING_EVENTO", List.of("advertisingevento")),
			Map.entry("FOTO_MANAGER", List.of("rollsfotomanager", "rolls", "foto")),
			Map.entry("DOCUMENTI", List.of("rolls", "video", "pdf")), Map.entry("LIVE", List.of("survey")));

	/** One data list: the root of its file (or of the writes alone), and when it last changed. */
	static class Table { Element root; long mtime; String changed = ""; }

	record Reply(int status, String type, byte[] body) {}

	final Path dir;
	final boolean single;
	final Map<String, Table> tables = new HashMap<>();
	/** Uploaded images by their path (files/caricate/n), and the body of the request being answered. */
	final Map<String, byte[]> uploads = new HashMap<>();
	byte[] body = new byte[0];
	String lastStamp = "";

	StandInServer(Path dir, boolean single) { this.dir = dir; this.single = single; }

	public static void main(String[] args) throws IOException {
		int port = 8765;
		boolean single = false;
		String data = "stubs/data";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--single")) single = true;
			else if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
			else data = args[i];
		}
		start(port, Paths.get(data), single);
		System.out.println("StandInServer: http://127.0.0.1:" + port + "/  dati: " + Paths.get(data).toAbsolutePath()
				+ (single ? "  (evento singolo)" : ""));
	}

	/** Starts the server (the caller stops it); data files that do not parse are reported here. */
	public static HttpServer start(int port, Path dataDir, boolean single) throws IOException {
		StandInServer s = new StandInServer(dataDir, single);
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir, "*.xml")) {
			for (Path p : files) {
				try {
					s.table(p.getFileName().toString().replaceFirst("\\.xml$", ""));
				} catch (RuntimeException e) {
					System.err.println("StandInServer: " + e.getMessage());
				}
			}
		}
		HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		h.createContext("/", s::handle);
		h.start();
		return h;
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/+", "");
		Reply r;
		try {
			body = ex.getRequestBody().readAllBytes();
			r = path.endsWith(".do") ? call(path.substring(0, path.length() - 3), query(uri.getRawQuery())) : file(path);
		} catch (Exception e) {
			e.printStackTrace();
			r = text(500, "Errore del server: " + e);
		}
		System.out.println(r.status + " " + ex.getRequestMethod() + " " + uri);
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(r.body);
		}
	}

	Reply call(String name, Map<String, String> q) throws Exception {
		String fun = q.getOrDefault("fun", "getAll");
		String key = name.equals("model") ? "model_" + q.getOrDefault("model", "") : name;
		if (!key.matches("[A-Za-z0-9_]+")) return text(404, "Servizio sconosciuto: " + name);
		if (fun.equals("upd") || fun.equals("insertFromApp") || fun.startsWith("upload")) return xml(write(key, q));
		if (fun.equals("getImg") || fun.equals("getFile")) return served(key, q);
		if (single && key.equals("menuapp")) return xml("<data/>");
		Table t = table(key);
		if (t == null) return text(404, "Dati assenti: " + key + ".xml");
		String special = read(key, q, fun);
		if (special != null) return xml(special);
		List<Element> found = select(t, filters(q));
		return xml(fun.equals("getOne") ? one(found) : all(found));
	}

	// ---------------------------------------------------------------- computed reads

	/** Replies computed from the data and the writes; null means the plain selection. */
	String read(String key, Map<String, String> q, String fun) {
		Map<String, String> f = filters(q);
		switch (key) {
			case "accesscode": case "accesscode_app": return accesscode(key.endsWith("_app"), q.getOrDefault("sprq", ""), f);
			case "gruppi": case "gruppi_app": return gruppi(key, f);
			case "partecipantichat": return fun.equals("getOne") ? null : contatti(f);
			case "messaggichat": return messaggi(f, q.getOrDefault("DataConfronto", ""));
			case "model_DOMANDE_VOTO": return domandeVoto(f, q.getOrDefault("IdDevice", ""));
			case "rolls": return all(rolls(f));
			case "foto": return foto(f);
			case "rollsfotomanager": return fotoManager(f);
			case "modifiche": return modifiche(f);
			case "model_INFO_TREE": return f.containsKey("_TIPO") ? infoList(f) : null;
			default: return null;
		}
	}

	/** Access-code check (item id 1 valid, 0 not), or FORATTIONLINE/FORABSTRACT: the user's codes granting it. */
	String accesscode(boolean app, String sprq, Map<String, String> f) {
		String scope = f.get(scopeField(app));
		if (!sprq.startsWith("FOR")) return "<data><item id=\"" + (code(app, scope, f.get("_ACCESSCODE")) != null ? 1 : 0) + "\"/></data>";
		String flag = sprq.equals("FORABSTRACT") ? "_F_ABSTRACT" : "_F_ATTI";
		List<Element> ok = new ArrayList<>();
		Element u = user(app, scope, f.get("_EMAIL"));
		if (u != null) for (Element c : heldCodes(app, scope, u)) if (logic(str(c, flag))) ok.add(c);
		return all(ok);
	}

	/** Groups of the event or app; _V_F_ISCRITTO is 1 when one of the user's codes grants the group (_ID_SOGGETTO). */
	String gruppi(String key, Map<String, String> f) {
		boolean app = key.endsWith("_app");
		String scope = f.get(scopeField(app));
		Set<String> mine = new HashSet<>();
		Element u = user(app, scope, f.get("_EMAIL"));
		if (u != null) for (Element c : heldCodes(app, scope, u)) mine.add(str(c, "_ID_SOGGETTO"));
		List<Element> out = new ArrayList<>();
		for (Element g : select(table(key), f)) {
			Element c = copy(g);
			set(c, "_V_F_ISCRITTO", mine.contains(str(g, "_ID_SOGGETTO")) ? "1" : "0");
			out.add(c);
		}
		return all(out);
	}

	/** CONTATTI: the event's chat participants but the asker, with unread count and last message date. */
	String contatti(Map<String, String> f) {
		String me = f.getOrDefault("_EMAIL_MITTENTE", "").trim(), ev = f.get("_ID_EVENTO");
		List<Element> msgs = where(items("messaggichat"), "_ID_EVENTO", ev), out = new ArrayList<>();
		for (Element p : where(items("partecipantichat"), "_ID_EVENTO", ev)) {
			String other = str(p, "_EMAIL"), last = "";
			if (other.equalsIgnoreCase(me)) continue;
			int unread = 0;
			for (Element m : msgs) {
				String from = str(m, "_EMAIL_MITTENTE"), to = str(m, "_EMAIL_DESTINATARIO");
				boolean in = from.equalsIgnoreCase(other) && to.equalsIgnoreCase(me);
				if (in && str(m, "_D_LETTURA").isEmpty()) unread++;
				if ((in || from.equalsIgnoreCase(me) && to.equalsIgnoreCase(other)) && str(m, "_D_INVIO").compareTo(last) > 0)
					last = str(m, "_D_INVIO");
			}
			Element c = copy(p);
			put(c, mapOf("_N_NON_LETTI", Integer.toString(unread), "_V_D_ULTIMO", last));
			out.add(c);
		}
		return all(out);
	}

	/** RICEVI_MESSAGGI: the owner's messages, sent or received, changed after DataConfronto. */
	String messaggi(Map<String, String> f, String since) {
		String me = f.getOrDefault("_EMAIL_PROPRIETARIO", "").trim();
		List<Element> out = new ArrayList<>();
		if (login(me)) for (Element m : where(items("messaggichat"), "_ID_EVENTO", f.get("_ID_EVENTO"))) {
			String from = str(m, "_EMAIL_MITTENTE"), to = str(m, "_EMAIL_DESTINATARIO");
			if (!from.equalsIgnoreCase(me) && !to.equalsIgnoreCase(me)) continue;
			if (str(m, "_V_D_CONFRONTO").isEmpty()) set(m, "_V_D_CONFRONTO", stamp());
			if (str(m, "_V_D_CONFRONTO").compareTo(since.trim()) <= 0) continue;
			Element c = copy(m);
			put(c, mapOf("Id", id(m), "_V_EMAIL_PROPRIETARIO", me, "_V_EMAIL_INTERLOCUTORE", from.equalsIgnoreCase(me) ? to : from));
			out.add(c);
		}
		return all(out);
	}

	/** TELEVOTER: the session's questions; _F_RISPOSTA is 1 when this device has voted on it. */
	String domandeVoto(Map<String, String> f, String device) {
		List<Element> votes = items("model_RISULTATI_VOTO"), out = new ArrayList<>();
		for (Element d : select(table("model_DOMANDE_VOTO"), f)) {
			Element c = copy(d);
			set(c, "_F_RISPOSTA", where(votes, "_ID_DOMANDA", id(d), "_ID_DEVICE", device).isEmpty() ? "0" : "1");
			out.add(c);
		}
		return all(out);
	}

	/** Photos of a roll: its own ElencoFoto items and the foto.xml items with its _ID_ROLL. */
	List<Element> photos(Element roll) {
		List<Element> out = new ArrayList<>();
		for (Element p : kids(child(roll, "ElencoFoto"))) {
			Element c = copy(p);
			put(c, mapOf("_ID_ROLL", id(roll), "_ID_FOTO", str(p, "_ID_FOTO").isEmpty() ? id(p) : str(p, "_ID_FOTO")));
			out.add(c);
		}
		out.addAll(where(items("foto"), "_ID_ROLL", id(roll)));
		return out;
	}

	/** Photo rolls with _ID_ROLL, all their photos in ElencoFoto, and a ThumbSrc from the first photo when missing. */
	List<Element> rolls(Map<String, String> f) {
		List<Element> out = new ArrayList<>();
		for (Element r : select(table("rolls"), f)) {
			Element c = copy(r), old = child(c, "ElencoFoto");
			List<Element> mine = photos(r);
			if (old != null) c.removeChild(old);
			Element list = (Element) c.appendChild(c.getOwnerDocument().createElement("ElencoFoto"));
			for (Element p : mine) list.appendChild(c.getOwnerDocument().importNode(p, true));
			if (child(c, "_ID_ROLL") == null) set(c, "_ID_ROLL", id(r));
			if (str(c, "ThumbSrc").isEmpty() && !mine.isEmpty())
				set(c, "ThumbSrc", str(mine.get(0), "ThumbSrc").isEmpty() ? str(mine.get(0), "Src") : str(mine.get(0), "ThumbSrc"));
			out.add(c);
		}
		return out;
	}

	/** foto.do: the photos of the rolls (see photos) that match the query, e.g. _ID_ROLL. */
	String foto(Map<String, String> f) {
		List<Element> out = new ArrayList<>();
		for (Element r : items("rolls")) for (Element p : photos(r)) if (matches(p, f)) out.add(p);
		return all(out);
	}

	/** FOTO_MANAGER: the event's rolls (R) and the exhibitor galleries of rollsfotomanager.xml (E); ids "id#event#type". */
	String fotoManager(Map<String, String> f) {
		String ev = f.getOrDefault("_ID_EVENTO", "");
		List<Element> out = new ArrayList<>();
		for (Element r : rolls(mapOf("_ID_EVENTO", ev))) {
			Element c = r.getOwnerDocument().createElement("item");
			c.setAttribute("id", id(r) + "#" + ev + "#R");
			put(c, mapOf("_ID_EVENTO", ev, "_TITOLO", str(r, "_TITOLO"), "ThumbSrc", str(r, "ThumbSrc"), "_V_TIPO", "R"));
			out.add(c);
		}
		for (Element e : select(table("rollsfotomanager"), f)) {
			Element c = copy(e);
			if (str(c, "_V_TIPO").isEmpty()) set(c, "_V_TIPO", "E");
			c.setAttribute("id", id(e) + "#" + (str(e, "_ID_EVENTO").isEmpty() ? ev : str(e, "_ID_EVENTO")) + "#" + str(c, "_V_TIPO"));
			out.add(c);
		}
		return all(out);
	}

	/** Sections' change dates: the data's, or later when a list behind the section was written or edited. */
	String modifiche(Map<String, String> f) {
		List<Element> out = new ArrayList<>();
		for (Element m : select(table("modifiche"), f)) {
			Element c = copy(m);
			for (String name : SECTIONS.getOrDefault(str(m, "_SEZIONE"), List.of())) {
				Table t = table(name);
				if (t != null && t.changed.compareTo(str(c, "_D_MODIFICA")) > 0) set(c, "_D_MODIFICA", t.changed);
			}
			out.add(c);
		}
		return all(out);
	}

	/** INFORMAZIONI_LIST: the information items at any depth whose _TIPO is listed (leaves without _TIPO too). */
	String infoList(Map<String, String> f) {
		List<String> types = list(f.remove("_TIPO"));
		List<Element> out = new ArrayList<>();
		for (Element top : select(table("model_INFO_TREE"), f)) {
			List<Element> all = new ArrayList<>(List.of(top));
			NodeList inner = top.getElementsByTagName("item");
			for (int i = 0; i < inner.getLength(); i++) all.add((Element) inner.item(i));
			for (Element i : all)
				if (types.contains(str(i, "_TIPO")) || str(i, "_TIPO").isEmpty() && i.getElementsByTagName("item").getLength() == 0) out.add(i);
		}
		return all(out);
	}

	// ---------------------------------------------------------------- writes

	/** A write: the reply is <action type sid tid/> and <message>; type error is a refusal. */
	String write(String key, Map<String, String> q) throws Exception {
		String status = q.getOrDefault("!nativeeditor_status", "inserted");
		Map<String, String> f = stored(q);
		Table t = writable(key);
		t.changed = LocalDateTime.now().format(SEC);
		switch (key) {
			case "partecipanti": case "partecipanti_app": return registra(key.endsWith("_app"), t, f);
			case "accesscode": case "accesscode_app": return aggiungiCodice(key.endsWith("_app"), f);
			case "androidtoken": return token(t, q, f);
			case "messaggichat": return inviaMessaggio(t, f);
			case "partecipantichat": return f.containsKey("_N_NON_LETTI") ? letti(f) : stato(f);
			case "domandediscussione": case "domandeeposter": return domanda(key, t, f);
			case "valutazioni": return valuta(t, q, f);
			case "model_RISULTATI_VOTO": return vota(t, f);
			case "surveyrispostedate": return risposteSurvey(t, q, f);
			case "rolls": return rullino(t, status, q, f);
			case "foto": case "model_FOTO_SCHEDE_ESPOSITORI": return fotoScritta(key, t, status, q, f);
			default: return generic(t, status, q, f);
		}
	}

	/** Registration: a new e-mail in the event or app, and a valid access code if one is given. */
	String registra(boolean app, Table t, Map<String, String> f) {
		String scope = f.get(scopeField(app)), mail = f.getOrDefault("_EMAIL", "").trim(), code = f.getOrDefault("_ACCESSCODE", "").trim();
		if (blank(scope) || !login(mail) || blank(f.get("_PASSWORD"))) return error("Dati di registrazione mancanti");
		if (user(app, scope, mail) != null) return error("Utente gia' registrato: " + mail);
		if (!code.isEmpty() && code(app, scope, code) == null) return error("Accesscode non valido: " + code);
		String id = id(add(t, f));
		return act("inserted", id, id, "Utente registrato con successo", "");
	}

	/** Adding an access code: it joins the user's _ACCESSCODE list. */
	String aggiungiCodice(boolean app, Map<String, String> f) {
		String scope = f.get(scopeField(app)), code = f.getOrDefault("_ACCESSCODE", "").trim();
		Element c = code(app, scope, code), u = user(app, scope, f.get("_EMAIL"));
		if (c == null) return error("Accesscode non valido: " + code);
		if (u == null) return error("Utente non registrato");
		List<String> held = list(val(u, "_ACCESSCODE"));
		if (held.stream().noneMatch(code::equalsIgnoreCase)) {
			held.add(str(c, "_ACCESSCODE"));
			set(u, "_ACCESSCODE", String.join(",", held));
		}
		return act("updated", id(u), id(u), "Accesscode aggiunto con successo", "");
	}

	/** Push token: one item per event and device (IdDevice), replaced on each registration. */
	String token(Table t, Map<String, String> q, Map<String, String> f) {
		f.put("_ID_DEVICE", q.getOrDefault("IdDevice", ""));
		Element e = first(where(kids(t.root), "_ID_EVENTO", f.get("_ID_EVENTO"), "_ID_DEVICE", f.get("_ID_DEVICE")));
		String type = e == null ? "inserted" : "updated";
		if (e == null) e = add(t, f);
		else put(e, f);
		return act(type, id(e), id(e), "Token registrato con successo", "");
	}

	String inviaMessaggio(Table t, Map<String, String> f) {
		String ev = f.get("_ID_EVENTO"), from = f.get("_EMAIL_MITTENTE");
		if (blank(ev) || !login(from) || !login(f.get("_EMAIL_DESTINATARIO")) || blank(f.get("_TESTO"))) return error("Messaggio non valido");
		f.putAll(mapOf("_D_INVIO", LocalDateTime.now().format(MS), "_D_LETTURA", "", "_V_D_CONFRONTO", stamp()));
		String id = id(add(t, f));
		membro(ev, from);
		return act("inserted", f.getOrDefault("_ID_TEMPORANEO", id), id, "Messaggio inviato con successo", "");
	}

	/** LETTO_MESSAGGIO: _EMAIL_MITTENTE has read what _EMAIL sent; the senders' next poll sees it. */
	String letti(Map<String, String> f) {
		String me = f.getOrDefault("_EMAIL_MITTENTE", ""), other = f.getOrDefault("_EMAIL", "");
		int n = 0;
		for (Element m : where(items("messaggichat"), "_ID_EVENTO", f.get("_ID_EVENTO"), "_EMAIL_MITTENTE", other, "_EMAIL_DESTINATARIO", me))
			if (str(m, "_D_LETTURA").isEmpty()) {
				put(m, mapOf("_D_LETTURA", LocalDateTime.now().format(MS), "_V_D_CONFRONTO", stamp()));
				n++;
			}
		return act("updated", other, other, n + " messaggi segnati come letti", "");
	}

	/** CAMBIO_STATO: availability (_F_ONLINE 0 available) and whereabouts (_F_SEDE) of the user. */
	String stato(Map<String, String> f) {
		Element p = membro(f.get("_ID_EVENTO"), f.get("_EMAIL"));
		if (p == null) return error("Utente non valido");
		for (String k : List.of("_F_ONLINE", "_F_SEDE")) if (f.containsKey(k)) set(p, k, f.get(k));
		return act("updated", id(p), id(p), "Stato aggiornato con successo", "");
	}

	/** The user's entry in the event's chat list, added (names from the participants) when missing. */
	Element membro(String ev, String mail) {
		if (blank(ev) || !login(mail)) return null;
		Element p = first(where(items("partecipantichat"), "_ID_EVENTO", ev, "_EMAIL", mail));
		if (p != null) return p;
		Element u = user(false, ev, mail);
		return add(writable("partecipantichat"), mapOf("_ID_EVENTO", ev, "_EMAIL", mail.trim(), "_V_NOME", u == null ? mail.trim() : str(u, "_NOME"),
				"_V_COGNOME", u == null ? "" : str(u, "_COGNOME"), "_F_ONLINE", "0", "_F_SEDE", "1"));
	}

	/** A question to a talk's speakers (needs a logged-in e-mail) or to a poster's authors; message "0" is a refusal. */
	String domanda(String key, Table t, Map<String, String> f) {
		if (blank(f.get("_TESTO")) || key.equals("domandediscussione") && !login(f.get("_EMAIL"))) return act("error", "", "", "0", "");
		f.put("_D_INSERIMENTO", LocalDateTime.now().format(SEC));
		String id = id(add(t, f));
		return act("inserted", id, id, "Domanda inviata con successo", "");
	}

	/** A rating: one item per criterion (Valori and Criteri in matching order), once per device and session. */
	String valuta(Table t, Map<String, String> q, Map<String, String> f) {
		List<String> values = list(q.get("Valori")), criteria = list(q.get("Criteri"));
		String ev = f.get("_ID_EVENTO"), session = f.get("_ID_SESSIONE"), device = f.get("_ID_DEVICE");
		if (values.isEmpty() || values.size() != criteria.size() || blank(session) || blank(device)
				|| !values.stream().allMatch(v -> v.matches("\\d{1,3}"))) return act("error", "", "", "Valutazione non valida", "");
		if (!where(kids(t.root), "_ID_EVENTO", ev, "_ID_SESSIONE", session, "_ID_DEVICE", device).isEmpty())
			return act("error", "", "", "Valutazione duplicata", "");
		String id = "";
		for (int i = 0; i < values.size(); i++)
			id = id(add(t, mapOf("_ID_EVENTO", ev, "_ID_SESSIONE", session, "_ID_DEVICE", device, "_ID_CRITERIO", criteria.get(i), "_VALORE", values.get(i))));
		return act("inserted", id, id, "Valutazione inserita con successo", "");
	}

	/** A televoter answer: the question must exist, the answer be 1.._N_RISPOSTE (when given), one vote per device. */
	String vota(Table t, Map<String, String> f) {
		String question = f.getOrDefault("_ID_DOMANDA", ""), answer = f.getOrDefault("_N_ORDINE_UMANO", "").trim();
		Element d = first(byId(items("model_DOMANDE_VOTO"), question));
		if (d == null) return error("Domanda non trovata: " + question);
		String n = str(d, "_N_RISPOSTE");
		if (answer.isEmpty() || !n.isEmpty() && !(answer.matches("\\d{1,3}") && Integer.parseInt(answer) >= 1
				&& Integer.parseInt(answer) <= Integer.parseInt(n))) return error("Risposta non valida: " + answer);
		if (!where(kids(t.root), "_ID_DOMANDA", question, "_ID_DEVICE", f.get("_ID_DEVICE")).isEmpty())
			return error("Voto gia' registrato per questa domanda");
		String id = id(add(t, f));
		return act("inserted", id, id, "Voto registrato con successo", "");
	}

	/** Survey answers: every id of IdRisposte must be an answer (an item under Risposte) of survey.xml. */
	String risposteSurvey(Table t, Map<String, String> q, Map<String, String> f) {
		List<String> answers = list(q.get("IdRisposte"));
		Set<String> known = new HashSet<>();
		for (Element s : items("survey")) answerIds(s, known);
		if (answers.isEmpty()) return error("Nessuna risposta");
		for (String a : answers) if (!known.isEmpty() && !known.contains(a)) return error("Risposta sconosciuta: " + a);
		String id = "";
		for (String a : answers)
			id = id(add(t, mapOf("_ID_EVENTO", f.get("_ID_EVENTO"), "_EMAIL", f.get("_EMAIL"), "_ID_RISPOSTA", a, "_D_INSERIMENTO", LocalDateTime.now().format(SEC))));
		return act("inserted", id, id, "Risposte registrate con successo", "");
	}

	static void answerIds(Element e, Set<String> ids) {
		for (Element c : kids(e)) {
			if (c.getTagName().equals("item") && e.getTagName().equals("Risposte")) ids.add(id(c));
			answerIds(c, ids);
		}
	}

	/** Photo-manager rolls (gr_id, Description); the app reads message and _ID_ROLL as raw CDATA text. */
	String rullino(Table t, String status, Map<String, String> q, Map<String, String> f) {
		String ev = f.getOrDefault("_ID_EVENTO", ""), title = q.getOrDefault("Description", "").trim(), gr = q.getOrDefault("gr_id", "");
		if (!status.equals("deleted") && title.isEmpty()) return error("Titolo del rullino mancante");
		if (status.equals("inserted")) {
			String id = id(add(t, mapOf("_ID_EVENTO", ev, "_TITOLO", title, "_N_ORDINE", f.get("_N_ORDINE"))));
			return act("inserted", gr, id, "Rullino inserito con successo", "<_ID_ROLL><![CDATA[" + id + "]]></_ID_ROLL>");
		}
		Element r = first(where(byId(kids(t.root), gr), "_ID_EVENTO", ev));
		if (r == null) return error("Rullino non trovato: " + gr);
		if (status.equals("deleted")) {
			t.root.removeChild(r);
			Table photos = table("foto");
			if (photos != null) for (Element p : where(kids(photos.root), "_ID_ROLL", gr)) photos.root.removeChild(p);
		} else set(r, "_TITOLO", title);
		String done = status.equals("deleted") ? "eliminato" : "modificato";
		return act(status, gr, gr, "Rullino " + done + " con successo", "<_ID_ROLL><![CDATA[" + gr + "]]></_ID_ROLL>");
	}

	/**
	 * Photo-manager photos, of a roll (foto.xml and the rolls' ElencoFoto) or of an exhibitor's card:
	 * an upload keeps the request's body as the image and adds the photo with its Src; updated and
	 * deleted act on the photo _ID_FOTO (or Id).
	 */
	String fotoScritta(String key, Table t, String status, Map<String, String> q, Map<String, String> f) {
		if (status.equals("inserted")) {
			if (body.length == 0) return error("Immagine mancante");
			String src = "files/caricate/" + (uploads.size() + 1);
			uploads.put(src, body);
			Element p = add(t, f);
			put(p, mapOf("_ID_FOTO", id(p), "Src", src, "ThumbSrc", src));
			return act("inserted", id(p), id(p), "Foto inserita con successo", "<_ID_FOTO><![CDATA[" + id(p) + "]]></_ID_FOTO>");
		}
		String foto = q.containsKey("Id") ? q.get("Id") : f.getOrDefault("_ID_FOTO", "");
		List<Element> all = kids(t.root), found = new ArrayList<>();
		if (key.equals("foto")) for (Element r : items("rolls")) all.addAll(kids(child(r, "ElencoFoto")));
		for (Element p : all) if (id(p).equals(foto.trim()) || str(p, "_ID_FOTO").equals(foto.trim())) found.add(p);
		if (found.isEmpty()) return error("Foto non trovata: " + foto);
		for (Element p : found) if (status.equals("deleted")) p.getParentNode().removeChild(p); else put(p, f);
		return act(status, foto, foto, "Foto " + (status.equals("deleted") ? "eliminata" : "modificata") + " con successo", "");
	}

	/** Any other write: inserted adds an item; updated/deleted act on the item gr_id (or Id), else on the _ID_* fields. */
	String generic(Table t, String status, Map<String, String> q, Map<String, String> f) {
		if (status.equals("inserted")) {
			String id = id(add(t, f));
			return act("inserted", q.getOrDefault("gr_id", id), id, "Inserimento eseguito con successo", "");
		}
		String key = q.containsKey("gr_id") ? q.get("gr_id") : q.get("Id");
		List<Element> found = new ArrayList<>();
		if (key != null) found = byId(kids(t.root), key);
		else {
			List<String> kv = new ArrayList<>();
			f.forEach((k, v) -> { if (k.startsWith("_ID_")) { kv.add(k); kv.add(v); } });
			if (!kv.isEmpty()) found = where(kids(t.root), kv.toArray(new String[0]));
		}
		if (found.isEmpty()) return error("Elemento non trovato");
		for (Element e : found) if (status.equals("deleted")) t.root.removeChild(e); else put(e, f);
		return act(status, id(found.get(0)), id(found.get(0)), "Operazione eseguita con successo", "");
	}

	// ---------------------------------------------------------------- users and access codes

	/** Users, codes and groups belong to an event (_ID_EVENTO) or, in the *_app lists, to the app (_ID_ANDROID). */
	static String scopeField(boolean app) { return app ? "_ID_ANDROID" : "_ID_EVENTO"; }

	Element user(boolean app, String scope, String mail) {
		if (blank(scope) || !login(mail)) return null;
		return first(where(items(app ? "partecipanti_app" : "partecipanti"), scopeField(app), scope, "_EMAIL", mail));
	}

	Element code(boolean app, String scope, String code) {
		if (blank(scope) || blank(code)) return null;
		return first(where(items(app ? "accesscode_app" : "accesscode"), scopeField(app), scope, "_ACCESSCODE", code));
	}

	/** The scope's codes listed in the user's _ACCESSCODE (comma-separated). */
	List<Element> heldCodes(boolean app, String scope, Element u) {
		List<String> held = list(val(u, "_ACCESSCODE"));
		List<Element> out = new ArrayList<>();
		for (Element c : where(items(app ? "accesscode_app" : "accesscode"), scopeField(app), scope))
			if (held.stream().anyMatch(str(c, "_ACCESSCODE")::equalsIgnoreCase)) out.add(c);
		return out;
	}

	// ---------------------------------------------------------------- files

	Reply file(String path) throws IOException {
		if (uploads.containsKey(path)) return new Reply(200, "application/octet-stream", uploads.get(path));
		Path p = resolve(path);
		if (p == null && path.startsWith("progcart/") && path.endsWith(".xml.zip")) return progcart(path.substring(9, path.length() - 8));
		return p == null ? text(404, "File assente: " + path) : new Reply(200, mime(p), Files.readAllBytes(p));
	}

	/** PROGRAMMA_CARTACEO_ZIP: the event's new programme (its getOne reply) as the zip's only entry. */
	Reply progcart(String ev) throws IOException {
		List<Element> found = select(table("model_PROGRAMMA"), mapOf("_ID_EVENTO", ev));
		if (found.isEmpty()) return text(404, "Programma assente per l'evento " + ev);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry(ev + ".xml"));
			z.write(one(found).getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return new Reply(200, "application/zip", b.toByteArray());
	}

	/** getImg/getFile: the file named by _PATH, or by the first matching item's field ph (else Src). */
	Reply served(String key, Map<String, String> q) throws IOException {
		String rel = q.get("_PATH");
		Element e = rel == null ? first(select(table(key), filters(q))) : null;
		if (e != null) rel = str(e, q.getOrDefault("ph", "Src")).isEmpty() ? str(e, "Src") : str(e, q.getOrDefault("ph", "Src"));
		return blank(rel) ? text(404, "File non trovato per " + key) : file(rel);
	}

	/** A file under files/; a path that itself starts with files/ is also looked up without it. */
	Path resolve(String rel) {
		Path base = dir.resolve("files").toAbsolutePath().normalize();
		rel = rel.replace('\\', '/').replaceFirst("^/+", "");
		for (String r : new String[] { rel, rel.startsWith("files/") ? rel.substring(6) : "" }) {
			Path p = base.resolve(r).normalize();
			if (!r.isEmpty() && p.startsWith(base) && Files.isRegularFile(p)) return p;
		}
		return null;
	}

	static String mime(Path p) {
		String n = p.getFileName().toString().toLowerCase();
		switch (n.substring(n.lastIndexOf('.') + 1)) {
			case "png": return "image/png";
			case "jpg": case "jpeg": return "image/jpeg";
			case "gif": return "image/gif";
			case "pdf": return "application/pdf";
			case "xml": return "text/xml; charset=UTF-8";
			case "html": case "htm": return "text/html; charset=UTF-8";
			case "zip": return "application/zip";
			case "mp4": return "video/mp4";
			default: return "application/octet-stream";
		}
	}

	// ---------------------------------------------------------------- data lists

	/** The list of <name>.xml, read again when the file changed; null when there is neither file nor write. */
	Table table(String name) {
		Path p = dir.resolve(name + ".xml");
		Table t = tables.get(name);
		try {
			long m = Files.isRegularFile(p) ? Files.getLastModifiedTime(p).toMillis() : 0;
			if (m != 0 && (t == null || t.mtime != m)) {
				Table n = new Table();
				n.root = load(p);
				n.mtime = m;
				if (t != null) n.changed = LocalDateTime.now().format(SEC);
				tables.put(name, t = n);
			}
		} catch (Exception e) {
			throw new IllegalStateException("file di dati illeggibile " + p + ": " + e.getMessage(), e);
		}
		return t;
	}

	Table writable(String name) {
		Table t = table(name);
		if (t != null) return t;
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			t = new Table();
			t.root = (Element) d.appendChild(d.createElement("data"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		tables.put(name, t);
		return t;
	}

	List<Element> items(String name) {
		Table t = table(name);
		return t == null ? new ArrayList<>() : kids(t.root);
	}

	static Element load(Path p) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setIgnoringComments(true);
		try (InputStream in = Files.newInputStream(p)) {
			Element root = f.newDocumentBuilder().parse(in).getDocumentElement();
			strip(root);
			return root;
		}
	}

	/** Drops whitespace-only text (the indentation), comments and processing instructions. */
	static void strip(Node n) {
		for (Node c = n.getFirstChild(), next; c != null; c = next) {
			next = c.getNextSibling();
			short type = c.getNodeType();
			if (type == Node.TEXT_NODE && c.getNodeValue().isBlank() || type == Node.COMMENT_NODE || type == Node.PROCESSING_INSTRUCTION_NODE)
				n.removeChild(c);
			else strip(c);
		}
	}

	/** The query's filters: every parameter but CONTROL, _V_X taken as _X and IdEvento as _ID_EVENTO. */
	static Map<String, String> filters(Map<String, String> q) {
		Map<String, String> f = new LinkedHashMap<>();
		q.forEach((p, v) -> { if (!CONTROL.contains(p)) f.put(field(p), v); });
		return f;
	}

	/** The fields a write stores: the parameters named _X (_V_X as _X) or c_X. */
	static Map<String, String> stored(Map<String, String> q) {
		Map<String, String> f = new LinkedHashMap<>();
		filters(q).forEach((k, v) -> { if ((k.startsWith("_") || k.startsWith("c_")) && k.matches("[A-Za-z_][A-Za-z0-9_.-]*")) f.put(k, v); });
		return f;
	}

	static String field(String p) { return p.equals("IdEvento") ? "_ID_EVENTO" : p.startsWith("_V_") ? p.substring(2) : p; }
	/** An item matches when each filter naming one of its fields equals it (trimmed); #_IS_NULL_# wants it empty. */
	static boolean matches(Element e, Map<String, String> f) {
		for (Map.Entry<String, String> x : f.entrySet()) {
			String v = val(e, x.getKey()), want = x.getValue().trim();
			if (want.equals(IS_NULL) ? v != null && !v.isBlank() : v != null && !v.trim().equals(want)) return false;
		}
		return true;
	}

	static List<Element> select(Table t, Map<String, String> f) {
		List<Element> out = new ArrayList<>();
		if (t != null) for (Element e : kids(t.root)) if (matches(e, f)) out.add(e);
		return out;
	}

	/** Items whose fields all equal the given values (a missing field is empty; case ignored). */
	static List<Element> where(List<Element> l, String... kv) {
		List<Element> out = new ArrayList<>();
		next: for (Element e : l) {
			for (int i = 0; i < kv.length; i += 2) if (!str(e, kv[i]).equalsIgnoreCase(kv[i + 1] == null ? "" : kv[i + 1].trim())) continue next;
			out.add(e);
		}
		return out;
	}

	static List<Element> byId(List<Element> l, String id) {
		List<Element> out = new ArrayList<>();
		for (Element e : l) if (id != null && id(e).equals(id.trim())) out.add(e);
		return out;
	}

	/** Appends an item with the next numeric id. */
	static Element add(Table t, Map<String, String> fields) {
		long max = 0;
		for (Element e : kids(t.root)) if (id(e).matches("\\d{1,18}")) max = Math.max(max, Long.parseLong(id(e)));
		Element e = (Element) t.root.appendChild(t.root.getOwnerDocument().createElement("item"));
		e.setAttribute("id", Long.toString(max + 1));
		put(e, fields);
		return e;
	}

	/** A strictly increasing _V_D_CONFRONTO for the chat (yyyy-MM-dd HH:mm:ss.SSS), later than the data's. */
	String stamp() {
		for (Element m : items("messaggichat")) if (str(m, "_V_D_CONFRONTO").compareTo(lastStamp) > 0) lastStamp = str(m, "_V_D_CONFRONTO");
		String s = LocalDateTime.now().format(MS);
		try {
			if (s.compareTo(lastStamp) <= 0) s = LocalDateTime.parse(lastStamp, MS).plusNanos(1_000_000).format(MS);
		} catch (RuntimeException e) {
			s = lastStamp + "1";
		}
		return lastStamp = s;
	}

	// ---------------------------------------------------------------- XML helpers

	static List<Element> kids(Node n) {
		List<Element> l = new ArrayList<>();
		for (Node c = n == null ? null : n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add((Element) c);
		return l;
	}

	static Element child(Element e, String name) { for (Element c : kids(e)) if (c.getTagName().equals(name)) return c; return null; }
	static String val(Element e, String name) { Element c = child(e, name); return c == null ? null : c.getTextContent(); }
	static String str(Element e, String name) { String v = val(e, name); return v == null ? "" : v.trim(); }

	static void set(Element e, String name, String v) {
		Element c = child(e, name);
		if (c == null) c = (Element) e.appendChild(e.getOwnerDocument().createElement(name));
		c.setTextContent(v == null ? "" : v);
	}

	static void put(Element e, Map<String, String> fields) { if (e != null) fields.forEach((k, v) -> set(e, k, v)); }
	static Element copy(Element e) { return (Element) e.cloneNode(true); }
	static String id(Element e) { return e.getAttribute("id"); }
	static <T> T first(List<T> l) { return l.isEmpty() ? null : l.get(0); }

	static String all(List<Element> l) {
		StringBuilder b = new StringBuilder("<data>");
		for (Element e : l) ser(e, b);
		return l.isEmpty() ? "<data/>" : b.append("</data>").toString();
	}

	/** getOne: the first item's fields as the root's children. */
	static String one(List<Element> l) {
		StringBuilder b = new StringBuilder("<data>");
		for (Node c = l.isEmpty() ? null : l.get(0).getFirstChild(); c != null; c = c.getNextSibling()) ser(c, b);
		return b.length() == 6 ? "<data/>" : b.append("</data>").toString();
	}

	static String act(String type, String sid, String tid, String message, String extra) {
		return "<data><action type=\"" + attr(type) + "\" sid=\"" + attr(sid) + "\" tid=\"" + attr(tid) + "\"/><message><![CDATA["
				+ message.replace("]]>", "]] >") + "]]></message>" + extra + "</data>";
	}

	static String error(String message) { return act("error", "", "", message, ""); }
	/** Compact XML: no declaration, nothing between elements, CDATA kept as CDATA. */
	static void ser(Node n, StringBuilder b) {
		if (n.getNodeType() == Node.TEXT_NODE) b.append(esc(oggi(n.getNodeValue())));
		else if (n.getNodeType() == Node.CDATA_SECTION_NODE) b.append("<![CDATA[").append(n.getNodeValue().replace("]]>", "]]]]><![CDATA[>")).append("]]>");
		else if (n.getNodeType() == Node.ELEMENT_NODE) {
			b.append('<').append(n.getNodeName());
			NamedNodeMap a = n.getAttributes();
			for (int i = 0; i < a.getLength(); i++) b.append(' ').append(a.item(i).getNodeName()).append("=\"").append(attr(a.item(i).getNodeValue())).append('"');
			if (!n.hasChildNodes()) b.append("/>");
			else {
				b.append('>');
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) ser(c, b);
				b.append("</").append(n.getNodeName()).append('>');
			}
		}
	}

	/** A date written OGGI in the data (alone or before a time) is served as the day the server runs on: a session held today. */
	static String oggi(String v) { return v.matches("OGGI( .*)?") ? LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + v.substring(4) : v; }

	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
	static String attr(String s) { return esc(s == null ? "" : s).replace("\"", "&quot;"); }

	// ---------------------------------------------------------------- small helpers

	/** The query, %xx decoded as UTF-8 and '+' as a space (URLEncoder's form); a malformed escape stays as it is. */
	static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null) for (String p : raw.split("&")) {
			int i = p.indexOf('=');
			if (!p.isEmpty()) q.put(dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1)));
		}
		return q;
	}

	static String dec(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length();) {
			if (s.charAt(i) == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 3;
			} else if (s.charAt(i) == '+') {
				b.write(' ');
				i++;
			} else {
				int cp = s.codePointAt(i);
				b.writeBytes(new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8));
				i += Character.charCount(cp);
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	static Map<String, String> mapOf(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		return m;
	}

	static List<String> list(String s) {
		List<String> l = new ArrayList<>();
		if (s != null) for (String x : s.split(",")) if (!x.isBlank()) l.add(x.trim());
		return l;
	}

	static boolean blank(String s) { return s == null || s.isBlank(); }
	/** A logged-in e-mail: neither empty nor the app's NO_LOGIN. */
	static boolean login(String mail) { return !blank(mail) && !mail.trim().equals("NO_LOGIN"); }
	/** The app's flag rule (StringUtils.string2logic): true when the value contains 1, y or s. */
	static boolean logic(String v) { return v != null && v.toLowerCase().matches("(?s).*[1ys].*"); }

	static Reply xml(String s) { return new Reply(200, "text/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
	static Reply text(int status, String s) { return new Reply(status, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8)); }
}
