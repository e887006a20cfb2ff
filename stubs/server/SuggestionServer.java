// Stand-in for the vendor's suggestion server (WebSocketSyncManager's address, not to be had): a
// plain WebSocket server on a loopback port speaking WebSocketSyncManager's protocol. It keeps each
// connection's text by applying the change sets' diffs and flags the words of a small table of
// misspellings. Run by hand: server.SuggestionServer [port [message]] (see main).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SuggestionServer extends WebSocketServer {
    /** The misspellings flagged, each with its suggested replacement. */
    static final Map<String, String> MISSPELLINGS = new HashMap<>();
    static {
        MISSPELLINGS.put("teh", "the");
        MISSPELLINGS.put("recieve", "receive");
        MISSPELLINGS.put("wrold", "world");
        MISSPELLINGS.put("speling", "spelling");
        MISSPELLINGS.put("adress", "address");
        MISSPELLINGS.put("seperate", "separate");
    }
    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    /** Every text frame received, in order (the tests read the change sets here). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final String message;
    private final CountDownLatch started = new CountDownLatch(1);
    private boolean verbose;

    /** One connection's text, findings by id, and words ignored for ever. */
    private static final class Session {
        String text = "";
        final Map<Integer, Finding> findings = new HashMap<>();
        final Set<String> ignored = new HashSet<>();
        int nextId = 1;
    }

    /** A flagged word and its start, in code points. */
    private static final class Finding {
        int start;
        final String word;

        Finding(int start, String word) {
            this.start = start;
            this.word = word;
        }
    }

    /**
     * message null checks text; otherwise every change set is answered with that account message
     * (should_log_in, freetrial_ended, paidplan_exhausted or paidplan_expired).
     */
    public SuggestionServer(int port, String message) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.message = message;
        setReuseAddr(true);
    }

    /** Starts a server on the port (0: a free one) and waits until it listens. */
    public static SuggestionServer launch(int port, String message) throws InterruptedException {
        final SuggestionServer server = new SuggestionServer(port, message);
        server.start();
        server.started.await();
        return server;
    }

    /** Arguments: port (default 8080), then an account message to answer with. Ctrl-C stops. */
    public static void main(String[] args) throws InterruptedException {
        final SuggestionServer server = launch(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : null);
        server.verbose = true;
        System.out.println("suggestion server on ws://127.0.0.1:" + server.getPort() + "/ws");
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
        if (conn == null) {
            started.countDown(); // the server could not start: launch returns
        }
    }

    @Override
    public void onMessage(WebSocket conn, String frame) {
        received.add(frame);
        if (verbose) {
            System.out.println("<- " + frame);
        }
        final JsonArray answer = new JsonArray();
        if (frame.isEmpty()) {
            answer.add(entry("pong", 1));
        } else if (message != null) {
            final JsonObject m = new JsonObject();
            m.addProperty("type", 1);
            m.addProperty("message", message);
            answer.add(m);
        } else {
            // Progress first, in a frame of its own: the whole text (100 %) is checked at once.
            final JsonArray progress = new JsonArray();
            progress.add(entry("index", 100));
            send(conn, progress);
            final JsonObject changes = JsonParser.parseString(frame).getAsJsonObject();
            check(conn.getAttachment(), changes, answer);
            answer.add(entry("version", changes.get("v").getAsInt()));
        }
        send(conn, answer);
    }

    private void send(WebSocket conn, JsonArray answer) {
        if (verbose) {
            System.out.println("-> " + answer);
        }
        conn.send(answer.toString());
    }

    /**
     * Applies the change set to the session and adds the findings that are new (status 1) or gone
     * (status -1) to the answer. A finding is kept while its word is still flagged where the diff
     * moves its start. Findings the client dropped ("tr") are forgotten, so one still in the text
     * is found again; a word ignored for ever ("ig" with p true) is not flagged again, and one
     * ignored once stays a known finding, so it is not sent again.
     */
    private static void check(Session session, JsonObject changes, JsonArray answer) {
        if (changes.has("tr")) {
            for (JsonElement id : changes.getAsJsonArray("tr")) {
                session.findings.remove(id.getAsInt());
            }
        }
        if (changes.has("ig")) {
            for (JsonElement e : changes.getAsJsonArray("ig")) {
                final JsonObject ig = e.getAsJsonObject();
                final String word = ig.get("word").getAsString().toLowerCase();
                if (ig.get("p").getAsBoolean()) {
                    session.ignored.add(word);
                    session.findings.values().removeIf(f -> f.word.toLowerCase().equals(word));
                }
            }
        }
        final JsonArray diffs = changes.getAsJsonArray("dl");
        session.text = apply(session.text, diffs);
        // The words flagged in the new text, by start.
        final Map<Integer, String> flagged = new TreeMap<>();
        final Matcher m = WORD.matcher(session.text);
        while (m.find()) {
            final String word = m.group().toLowerCase();
            if (MISSPELLINGS.containsKey(word) && !session.ignored.contains(word)) {
                flagged.put(session.text.codePointCount(0, m.start()), m.group());
            }
        }
        for (Iterator<Map.Entry<Integer, Finding>> it = session.findings.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<Integer, Finding> e = it.next();
            final Finding f = e.getValue();
            f.start = map(diffs, f.start);
            if (f.word.equals(flagged.get(f.start))) {
                flagged.remove(f.start);
            } else {
                it.remove();
                final JsonObject gone = new JsonObject();
                gone.addProperty("type", 10);
                gone.addProperty("status", -1);
                gone.addProperty("id", e.getKey());
                answer.add(gone);
            }
        }
        for (Map.Entry<Integer, String> e : flagged.entrySet()) {
            final String word = e.getValue();
            final String fix = MISSPELLINGS.get(word.toLowerCase());
            final int id = session.nextId++;
            session.findings.put(id, new Finding(e.getKey(), word));
            final JsonObject found = new JsonObject();
            found.addProperty("type", 10);
            found.addProperty("status", 1);
            found.addProperty("id", id);
            found.addProperty("start", e.getKey());
            found.addProperty("end", e.getKey() + word.codePointCount(0, word.length()));
            found.addProperty("message", "Possible spelling mistake");
            final JsonArray details = new JsonArray();
            details.add(Character.isUpperCase(word.charAt(0))
                    ? Character.toUpperCase(fix.charAt(0)) + fix.substring(1) : fix);
            found.add("details", details);
            answer.add(found);
        }
    }

    /** The text after the diffs [[0,n] keep, [-1,n] delete, [1,"text"] insert], n in code points. */
    static String apply(String text, JsonArray diffs) {
        final StringBuilder out = new StringBuilder();
        int pos = 0;
        for (JsonElement d : diffs) {
            final JsonArray op = d.getAsJsonArray();
            final int kind = op.get(0).getAsInt();
            if (kind == 1) {
                out.append(op.get(1).getAsString());
                continue;
            }
            final int next = text.offsetByCodePoints(pos, op.get(1).getAsInt());
            if (kind == 0) {
                out.append(text, pos, next);
            }
            pos = next;
        }
        return out.toString();
    }

    /** Where the code point at p of the old text is in the new text, -1 if deleted. */
    static int map(JsonArray diffs, int p) {
        int old = 0;
        int now = 0;
        for (JsonElement d : diffs) {
            final JsonArray op = d.getAsJsonArray();
            final int kind = op.get(0).getAsInt();
            if (kind == 1) {
                final String s = op.get(1).getAsString();
                now += s.codePointCount(0, s.length());
                continue;
            }
            final int n = op.get(1).getAsInt();
            if (p < old + n) {
                return kind == 0 ? now + p - old : -1;
            }
            old += n;
            now += kind == 0 ? n : 0;
        }
        return -1;
    }

    private static JsonObject entry(String name, int value) {
        final JsonObject e = new JsonObject();
        e.addProperty("type", 1);
        e.addProperty(name, value);
        return e;
    }
}
