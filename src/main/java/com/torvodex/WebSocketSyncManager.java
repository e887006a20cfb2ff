/*
 * Keeps a WebSocket session with a suggestion server and a map of flagged word segments whose
 * code-point offsets follow the user's text as it changes. Edits go out through sendChanges as a
 * JSON "mo" command carrying diffs, a version number, queued ignored words and removed segment
 * ids. Each incoming text message is posted to the main thread and parsed by parseServerResponse,
 * which maps server offsets from the last sent text into previousContext and then shifts every
 * stored segment to the current text with fixSegmentPositions. connectToEndpoint resets all state,
 * opens the socket asynchronously and polls every 200 ms until it is open; it then hands off to
 * ChangeSender.sendPending and starts a 10 s heartbeat with a ping timeout, while handleClose
 * resets and retries after 10 s. Segment and text state is written on the main thread, and the
 * methods that check for it throw otherwise, so callbacks from socket and Timer threads post their
 * work there first.
 */
package com.torvodex;

import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import com.torvodex.latin.LatinIME;
import com.torvodex.latin.NoInputConnectionException;
import com.torvodex.listener.StatusListener;
import com.torvodex.model.WordSegment;
import com.torvodex.utils.BaseApp;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketSyncManager {

    /**
     * Source of wdId values across all managers: reset gives each manager whose wdId is still 0
     * the current value and then increments it, so successive managers get 10, 11, 12 and so on.
     */
    private static int resetCounter = 10;
    /**
     * Incremented by the constructor and decremented in finalize, so it lags behind real lifetimes
     * until the garbage collector runs; it is only reported in the reconnect reason string.
     */
    private static int instanceCount = 0;
    /**
     * The most recently constructed manager; the constructor resets and replaces any earlier one.
     */
    public static WebSocketSyncManager instance = null;
    /**
     * Only one manager is kept in the static instance. An existing one is reset, which closes its
     * socket and timers, before this one replaces it. Must be built on the main thread, since
     * reset requires it.
     */
    public WebSocketSyncManager(StatusListener statusListener, LatinIME ime) {

        if(instance != null) {
            instance.reset("WARNING: this shouldn't happen. creating new object! ");
            instance = null;
        }
        instance = this;

        this.statusListener = statusListener;
        this.ime = ime;

        // Must run before normalizeText is used, since the Pattern fields stay null until then.
        compilePatterns();

        instanceCount++;
    }

    /**
     * Stays 0 until this manager's first reset, which connectToEndpoint performs, and then keeps
     * that value for the manager's life; it only appears in the send log string.
     */
    public int wdId;
    /**
     * Replaced on every connectToEndpoint and set to null by reset, so code reading it must check
     * for null as well as for the OPEN state.
     */
    public WebSocket socket;
    /**
     * Each of these Timer objects owns its own thread, which is why every reschedule cancels the
     * previous Timer first and reset cancels all four: connect polling, heartbeat, reconnect delay
     * and pong timeout.
     */
    private Timer connectTimer;
    private Timer heartbeatTimer = new Timer();
    private Timer closeTimer;
    private Timer pingTimer;
    /**
     * Keyed by the server's segment id, with start and end as code-point offsets into
     * previousContext. The concurrent map lets other threads read it, while putSegment,
     * removeSegment and clearSegments only allow writes from the main thread.
     */
    private final Map<Integer, WordSegment> segments = new ConcurrentHashMap<>();
    /**
     * Raised by one for each send and put into the "v" field; a reply carrying this same value is
     * taken as the acknowledgement of the latest send. reset sets it back to 0, so a new session
     * starts again at 1.
     */
    private int version = 0;
    /**
     * Set to 1 by sendChanges and back to 0 by reset or by a reply whose version equals the
     * current version.
     */
    public int sendState = 0;
    /**
     * previousText is the raw text and previousContext the normalized text that the stored segment
     * offsets currently refer to; currentText and currentContext hold what sendChanges last sent,
     * which the server's offsets refer to.
     */
    private String previousText = "";
    private String previousContext = "";
    private String currentContext = "";
    private String currentText = "";
    /**
     * Set by postDelayedRun and cleared only by clearDelay or reset.
     */
    public boolean delayPending = false;
    private DiffMatchPatch differ = new DiffMatchPatch();

    /**
     * Set when an ignored word or removed id is queued and cleared by sendChanges once it actually
     * sends.
     */
    public boolean hasPendingChanges = false;
    /**
     * Only ever set to -1 in the code shown, by their initializers and by reset.
     */
    public Long pendingAckId = -1L;
    public Long lastAckId = -1L;

    /**
     * Segment ids removed on this side, sent as the "tr" array with the next message and then
     * cleared; duplicates are kept.
     */
    private List<Integer> removedIds = new ArrayList<>();
    /**
     * Ignored-word entries waiting to go out as "ig"; sendChanges and reset replace it with a new
     * empty array.
     */
    private JSONArray ignoredEntries = new JSONArray();
    private int heartbeatCount = 0;

    /**
     * Runs every 10 s on the main thread. Starting with the second beat, a ping is sent, and
     * handleClose fires unless a pong cancels pingTimer within 5 s. heartbeatCount counts beats
     * and is zeroed by reset.
     */
    private void heartbeat() {

        // Timer threads call heartbeat, so the body is posted to the main thread, where socket and
        // the timer fields are touched.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                heartbeatCount++;
                // send ping only after second heartbeat
                if(socket != null && socket.getState() == WebSocketState.OPEN && heartbeatCount > 1) {
                    // The ping is an empty text frame, not a WebSocket ping frame; the server's
                    // answer is recognized in parseServerResponse by its pong field, which cancels
                    // pingTimer.
                    socket.sendText("");
                    // A new pingTimer replaces any earlier one without cancelling it; only a pong
                    // or reset cancels it.
                    pingTimer = new Timer();
                    pingTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handleClose("ping pong timeout");
                        }
                    }, 5000);
                }
                // Each beat schedules the next one, so after the first call the heartbeat keeps
                // itself going until reset cancels the timer.
                if (heartbeatTimer != null) {
                    heartbeatTimer.cancel();
                }
                heartbeatTimer = new Timer();
                heartbeatTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        heartbeat();
                    }
                }, 10000);
            }
        });
    }

    /**
     * Every offset and diff length in this class is counted in code points, so an emoji made of a
     * surrogate pair counts as one; for example "a" followed by one emoji has String length 3 but
     * gives 2 here.
     */
    public static int codePointLength(String str) {
        return str.codePointCount(0, str.length());
    }

    private static void logThreadCount() {
        if(Thread.activeCount() > 26) {
            String logMessage = "WARNING threads>26 It is: " + Thread.activeCount();
            Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();

            Set<Thread> keys = map.keySet();
            for (Thread key : keys) {
                String threadDump = "Thread: " + key.getName() + " id: " + key.getId();
            }
        }
    }

    public int segmentCount(){
        return segments.size();
    }
    /**
     * Returns a new list, so sorting it leaves the map untouched; the WordSegment objects in it
     * are the same ones the map holds.
     */
    public List<WordSegment> getSegments() {
        return new ArrayList<>(segments.values());
    }
    /**
     * A live view of the map: removals through it change the stored segments without the
     * main-thread check that removeSegment applies.
     */
    public Set<Map.Entry<Integer, WordSegment>> getSegmentEntries() {
        return segments.entrySet();
    }
    public String getCurrentText() {
        return currentText;
    }
    /**
     * Sorts a fresh copy by start offset on every call, so each lookup costs a sort; an index
     * outside 0 to count-1 throws IndexOutOfBoundsException.
     */
    public WordSegment getSortedSegment(int index) {
        final List<WordSegment> segments = getSegments();
        Collections.sort(segments, new Comparator<WordSegment>() {
            @Override
            public int compare(WordSegment o1, WordSegment o2) {
                return o1.getStart() - o2.getStart();
            }
        });
        return segments.get(index);
    }

    /**
     * Receives status 0 with an empty message after segment changes, and status 1 with a localized
     * message for the account errors that parseServerResponse recognizes.
     */
    private StatusListener statusListener;
    public final LatinIME ime;

    public void incrementVersion() {
        this.version = this.version + 1;
    }
    /**
     * May be called from socket listener threads and Timer threads, so all work is posted to the
     * main thread; there it resets the session and, 10 s later, reconnects only if no open socket
     * exists by then.
     */
    public void handleClose(final String calledFrom) {

        final WebSocketSyncManager self = this;
        final String s = "on_close_function, called from: " + calledFrom;
        MainThread.post(new Runnable() {
            @Override
            public void run() {

                ime.setConnectionError(null);
                // reset also nulls closeTimer, so the guard below only stops a second call made
                // after this one.
                reset("on_close_function");

                if (closeTimer != null) {
                    return;
                }
                closeTimer = new Timer();
                closeTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        MainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                // The fired Timer is cancelled to end its thread and the field is
                                // nulled so that a later handleClose can schedule a new delay.
                                if (closeTimer != null) { closeTimer.cancel(); }
                                closeTimer = null;
                                // A connection opened by some other path during the 10 s delay is
                                // left alone rather than replaced.
                                if (socket == null || socket.getState() != WebSocketState.OPEN) {
                                    self.connectToEndpoint("retrier_toconnect_timeout. Num WD instances alive (should be 1): " +
                                            instanceCount + " num threads: " + Thread.activeCount());
                                    logThreadCount();
                                }
                            }
                        });
                    }
                }, 10000);
            }
        });
    }
    /**
     * Must run on the main thread, since putSegment, discardSegment and the context setters check
     * for it. serverText is a JSON array of WordSegment objects, and each element is handled by
     * its type and by which optional fields are set; malformed JSON makes Gson throw here.
     */
    public void parseServerResponse(final String serverText, final String devText) {
        Type type = new TypeToken<ArrayList<WordSegment>>(){}.getType();

        ArrayList<WordSegment> response = new Gson().fromJson(serverText, type);

        List<String> serverUpdatedSegments = new ArrayList<>();
        String normalizedDevText = null;
        // Set only by a reply whose version equals the current version, so an acknowledgement for
        // an older send does not reset sendState; for example, after sending versions 3 and 4, a
        // reply carrying 3 is ignored here.
        boolean shouldUnblockSend = false;

        if(response.size() > 0) {
            for (int x = 0; x < response.size(); x++) {
                WordSegment s = response.get(x);

                // type 10: segment mutation, type 1: error or acknowledgement
                int segmentType = s.getType();
                // Types other than 1 and 10 fall through with no effect.
                if (segmentType != 1) {
                    if (segmentType == 10) {
                        // Status 1 adds or replaces a segment, status -1 removes one; other status
                        // values only trigger the status and badge updates below.
                        if (s.getStatus() == 1) {
                            // Normalized at most once per message, and only when some entry needs
                            // it.
                            if (normalizedDevText == null) {
                                normalizedDevText = normalizeText(devText);
                            }

                            // Server offsets refer to the text last sent (currentText); they are
                            // moved to previousContext, where the stored segments are, and the
                            // diff below moves all of them to the present text once.
                            LinkedList<DiffMatchPatch.Diff> dm  = differ.diffMain(getCurrentText(), getPreviousContext());
                            // mapPosition returns -1 for an offset that falls inside text deleted
                            // between the sent text and previousContext, or beyond its end; such a
                            // segment is not stored.
                            int newStart = mapPosition(dm, s.getStart());
                            int newEnd = mapPosition(dm, s.getEnd());

                            if (newStart != -1 && newEnd != -1) {
                                WordSegment newSeg = new WordSegment();
                                newSeg.setStart(newStart);
                                newSeg.setId(s.getId());
                                newSeg.setMessage(s.getMessage());
                                newSeg.setStatus(s.getStatus());
                                newSeg.setType(s.getType());
                                newSeg.setVersion(s.getVersion());
                                newSeg.setEnd(newEnd);
                                newSeg.setDetails(s.getDetails());
                                // The text is cut from currentContext with the server's own
                                // offsets, since those offsets refer to the sent text and not to
                                // previousContext.
                                newSeg.setText(LatinIME.substringByCodePoints(currentContext, s.getStart(), s.getEnd()));
                                // Only a flag of 1 is copied; any other flag value leaves the new
                                // segment's flag unset.
                                if (s.getFlag() != null && s.getFlag() == 1) {
                                    newSeg.setFlag(s.getFlag());
                                }
                                // A segment with an id already in the map replaces the old one.
                                putSegment(newSeg.getId(), newSeg);
                            } else {
                                String logMessage = "ignoring new segment " + s.getId();
                            }
                            // Recorded even when the segment was not stored; only the list's size
                            // is used later, to decide whether the final re-alignment runs.
                            serverUpdatedSegments.add(s.getId() + "");
                        } else if (s.getStatus() == -1) {
                            // notifyServer is false because the server itself removed this id, so
                            // nothing is queued for "tr".
                            discardSegment(s.getId(), false, "parseServerReponse");
                        }
                        this.statusListener.onStatusChanged(0,"");
                        this.ime.showSuggestionBadge();
                    }
                } else if (s.getMessage() != null) {
                    if (s.getMessage().equalsIgnoreCase("should_log_in")) {
                        this.statusListener.onStatusChanged(1, this.ime.getResources().getString(R.string.please_login_in));
                    } else if (s.getMessage().equalsIgnoreCase("freetrial_ended")) {
                        this.statusListener.onStatusChanged(1, this.ime.getResources().getString(R.string.free_trial_ended));
                    } else if (s.getMessage().equalsIgnoreCase("paidplan_exhausted")) {
                        this.statusListener.onStatusChanged(1, this.ime.getResources().getString(R.string.paid_plan_exhausted));
                    } else if (s.getMessage().equalsIgnoreCase("paidplan_expired")) {
                        this.statusListener.onStatusChanged(1, this.ime.getResources().getString(R.string.paid_plan_expired));
                    } else if (s.getMessage().compareTo("error 272323") == 0) {
                        Log.e("Hello typecraft " + " parseServerReponse 272323", "The diffs we sent to servers are wrong");
                        FirebaseCrashlytics.getInstance().recordException(new RuntimeException("error 272323 was thrown - The diffs we sent to servers are wrong"));
                    }
                } else if (s.getVersion() != null && s.getVersion() == this.version) {
                    this.ime.showSuggestionBadge();
                    shouldUnblockSend = true;
                } else if (s.getIndex() != null) {
                    this.notifyIndexUpdate(s.getIndex());
                } else if (s.getPong() != null) {
                    if (pingTimer != null) {
                        pingTimer.cancel();
                        pingTimer = null;
                    }
                }
            }
        }

        // update word segments start/end index
        // diff old text with new text, then map positions from diff to old and new segments, update.
        if (serverUpdatedSegments.size() > 0) {

            // All entries were placed relative to previousContext above, so one diff from
            // previousContext to the current normalized text moves both the old and the new
            // segments to the present text.
            if (normalizedDevText == null) {
                normalizedDevText = normalizeText(devText);
            }

            LinkedList<DiffMatchPatch.Diff> dm  = differ.diffMain(getPreviousContext(), normalizedDevText);
            fixSegmentPositions(dm);
            // previousText keeps the raw text, since updateTextIfChanged compares raw text against
            // it, while previousContext keeps the normalized form that offsets refer to.
            setPreviousText(devText);
            setPreviousContext(normalizedDevText);
        }

        // send again only if versions match
        if(shouldUnblockSend) {
            sendState = 0;
        }
    }

    private Pattern quotePattern, dashPattern, spacePattern, nonAsciiPattern;
    /**
     * Called from the constructor; normalizeText depends on all four patterns.
     */
    public void compilePatterns(){
        quotePattern = Pattern.compile("\u2019|\u2018|\u201d|\u201c"); // curly quotes
        dashPattern  = Pattern.compile("\u2014");    // mdash       -> "-" hyphen (-)
        spacePattern = Pattern.compile("\u00a0");    // &nbsp       ->  " "
        nonAsciiPattern = Pattern.compile("[\\u0080-\\uDBFF\\uDFFF]");
    }

    /**
     * Throws unless called on the main thread; removing an id that is not in the map does nothing.
     */
    public void removeSegment(Integer key) {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("RE 977639");
        }
        segments.remove(key);
    }

    /**
     * Must run on the main thread, because clearSegments and the text and context setters throw
     * elsewhere. It cancels all four timers and drops all session state, including queued ignored
     * words and removed ids that were never sent.
     */
    public void reset(final String s) {
        String logMessage = "reset(), called from: " + Thread.currentThread().getStackTrace()[3].getMethodName()
                + ", thread id: " + Thread.currentThread().getId() + " debug=" + s;
        if (connectTimer != null) { connectTimer.cancel(); }
        connectTimer = null;

        if (heartbeatTimer != null) { heartbeatTimer.cancel(); }
        heartbeatTimer = null;

        if (closeTimer != null) { closeTimer.cancel(); }
        closeTimer = null;

        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }

        clearSegments();
        this.pendingAckId = -1L;
        this.lastAckId = -1L;
        sendState = 0;
        version = 0;
        setCurrentText("");
        setCurrentContext("");
        setPreviousContext("");
        setPreviousText("");
        if (socket != null) {
            String disconnectMsg = "reset, disconnecting, ws: " + socket.hashCode();
            // Listeners are removed before disconnecting, so the disconnect started here reaches
            // no listener and does not lead back into handleClose.
            socket.clearListeners();
            socket.disconnect();
            socket.clearHeaders();
            socket = null;
        }
        clearDelay();

        // Runs only on this manager's first reset, so wdId is fixed once.
        if(wdId == 0) {
            wdId = resetCounter;
            resetCounter++;
        }

        heartbeatCount=0;

        removedIds.clear();
        ignoredEntries = new JSONArray();
    }
    /**
     * Queues one ignored-word entry and calls ChangeSender.sendPending; the entry goes out in the
     * "ig" array of the next sendChanges. A JSONException is rethrown unchecked, keeping only its
     * message.
     */
    public void addIgnoredWord(String word, boolean ignoreWordForEver, Integer startIndex) {

        JSONObject j = new JSONObject();
        // {"word":"teeth","i":22,"p":false}
        try {
            j.put("word", word);
            j.put("i", startIndex);
            j.put("p", ignoreWordForEver);
        } catch(JSONException e) {
            throw new RuntimeException(e.getMessage());
        }

        ignoredEntries.put(j);
        this.hasPendingChanges = true;
        ChangeSender.sendPending(this);
    }
    /**
     * The ids are appended, so repeated calls accumulate until the next sendChanges sends and
     * clears them.
     */
    public void addRemovedIds(List<Integer> aList) {
        this.removedIds.addAll(aList);
        this.hasPendingChanges = true;
        ChangeSender.sendPending(this);
    }

    /**
     * Throws unless called on the main thread; setPreviousText and setCurrentContext have no such
     * check.
     */
    public void setPreviousContext(String value) {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("RE 977634");
        }
        previousContext = value;
    }
    public void setPreviousText(String value) {
        previousText = value;
    }
    public void putSegment(Integer index, WordSegment seg) {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("RE 977637");
        }
        segments.put(index, seg);
    }
    public void setCurrentText(String text) {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("RE 977635");
        }
        currentText = text;
    }
    public void setCurrentContext(String text) {
        currentContext = text;
    }
    /**
     * Called at the end of each successful send, so the loading indicator shows while the reply is
     * awaited.
     */
    public void updateIme() {
        ime.showLoading();
    }

    /**
     * Only re-aligns segments when the raw text differs from previousText, so repeated calls with
     * unchanged text cost no diff. Example: with previousContext "the cat", a segment at 4 to 7,
     * and diffs EQUAL "the ", INSERT "big ", EQUAL "cat", the segment moves to 8 to 11.
     */
    public void updateTextIfChanged(String currentText, String newContextText) {
        if (currentText.compareTo(getPreviousText()) != 0) {
            LinkedList<DiffMatchPatch.Diff> dm  = differ.diffMain(getPreviousContext(), newContextText);
            fixSegmentPositions(dm);
            setPreviousText(currentText);
            setPreviousContext(newContextText);
        }
    }
    public void notifyIndexUpdate(int i) {
        ime.showProgress(i);
    }

    /**
     * Runs only when the garbage collector finalizes this object, at no set time.
     */
    @Override
    protected void finalize() {
        instanceCount--;
    }

    /**
     * Posted to the main thread and used as a polling loop: while the socket is neither OPEN nor
     * CLOSED, including when it is null, it reschedules itself every 200 ms. Once the socket is
     * OPEN it hands off to ChangeSender.sendPending, starts the heartbeat and stops polling; once
     * it is CLOSED it stops polling as well.
     */
    public void pollConnection() {
        final WebSocketSyncManager self = this;
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (!Looper.getMainLooper().isCurrentThread()) {
                    throw new RuntimeException("RE 977642");
                }
                if (socket != null && socket.getState() == WebSocketState.OPEN) {
                    ime.showSuggestionBadge();
                    ChangeSender.sendPending(self);
                    heartbeat();
                } else {
                    if (socket != null && socket.getState() == WebSocketState.CLOSED) {
                        ime.setConnectionError(null);
                    } else {

                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                        connectTimer = new Timer();
                        connectTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                pollConnection();
                            }
                        }, 200);
                    }
                }
            }
        });
    }
    /**
     * Turns text into the form used for diffing: double and curly quotes become "'", em dash
     * becomes "-", non-breaking space becomes a space, and every other character from U+0080 up,
     * an emoji's surrogate pair included, becomes "_". Each replacement is one code point for one
     * code point, so normalization keeps the code-point count that all offsets use.
     */
    public String normalizeText(String text) {
        String res = text.replace("\"", "'");


        //remove different types of quotation marks (from native text to ascii )
        res = quotePattern.matcher (res).replaceAll ("'");

        res = dashPattern.matcher(res).replaceAll("-"); // this replaces the char with a different char
        res = spacePattern.matcher(res).replaceAll(" ");

        // Must run after the specific replacements, because curly quotes, em dash and non-breaking
        // space all lie at or above U+0080 and would otherwise become "_" instead of their ASCII
        // forms.
        res = nonAsciiPattern.matcher(res).replaceAll("_");

        return res;
    }

    /**
     * This method does not clear delayPending; it stays true until clearDelay or reset, whatever
     * the posted runnable does.
     */
    public void postDelayedRun(Runnable run, int delayMilis) {
        this.delayPending = true;
        new Handler(Looper.getMainLooper()).postDelayed(run, delayMilis);
    }

    public void clearDelay() {
        this.delayPending = false;
    }
    /**
     * Throws unless called on the main thread.
     */
    public void clearSegments() {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("RE 977638");
        }
        segments.clear();
    }

    /**
     * Encodes each diff as a two-element array: [0, length] for kept text, [-1, length] for
     * deleted text and [1, text] for inserted text, with lengths in code points. For example,
     * EQUAL "ab", DELETE "c" and INSERT "xy" become [[0,2],[-1,1],[1,"xy"]].
     */
    public JSONArray diffsToJson(LinkedList<DiffMatchPatch.Diff> diffList) {
        JSONArray ret = new JSONArray();

        for (int x = 0; x < diffList.size(); x++) {
            DiffMatchPatch.Diff d = diffList.get(x);
            JSONArray a = new JSONArray();

            String deltaText = d.text;
            DiffMatchPatch.Operation op = d.operation;
            if (op == DiffMatchPatch.Operation.EQUAL) {
                a.put(0);
                a.put(codePointLength(deltaText));
            } else if (op == DiffMatchPatch.Operation.DELETE){
                a.put(-1);
                a.put(codePointLength(deltaText));
            } else {
                a.put(1);
                a.put(deltaText);
            }

            ret.put(a);
        }
        return ret;
    }

    /**
     * Posted to the main thread. It resets first, which closes any earlier socket and clears all
     * segments, then builds and connects a new socket and starts pollConnection to watch for the
     * OPEN state.
     */
    public void connectToEndpoint(String calledFrom){

        final WebSocketSyncManager self = this;
        final String s = "connectToEndpoint called from: " + calledFrom;

        MainThread.post( new Runnable() {
            public void run() {

                reset("connectToEndpoint");
                ime.showLoading();
                try {
                    String addr = PreferenceManager.getDefaultSharedPreferences(ime).getString("pref_suggestion_server", "wss://api.typecraft.example/ws");
                    // disable net over main thread warning/error
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

                    // Fixed query parameters are appended to whatever address the preference
                    // holds.
                    addr += "?tech=android&wdendpnt=android&wdglblver=44";

                    URI uri = new URI(addr);

                    // Every cookie is followed by ";", so the cookies "a=1" and "b=2" give
                    // "a=1;b=2;"; with no cookies the header value is empty.
                    String cookiesData = "";
                    final List<String> cookies = BaseApp.getInstance().getCookieStore().getCookies();
                    if (cookies != null && !cookies.isEmpty()) {
                        for (String cookie : cookies) {
                            cookiesData = cookiesData.concat(cookie).concat(";");
                        }
                    }

                    String cookiesLog = "done getting cookies data: " + cookiesData;

                    WebSocketFactory factory = new WebSocketFactory();

                    factory.setVerifyHostname(false);
                    factory.setServerName("typecraft.example");

                    socket = factory.createSocket(uri);

                    // The library calls these methods on its own threads; only onTextMessage moves
                    // its work to the main thread directly, while the close paths go through
                    // handleClose, which posts.
                    self.socket.addListener(new WebSocketAdapter() {
                        @Override
                        public void onConnectError(WebSocket websocket, WebSocketException exception) {

                            String logMessage = "onConnectError, cause: " + exception.getMessage();

                            // Known message prefixes are mapped to numbered categories so that
                            // crash reports group by failure kind; anything else is reported as
                            // category 10.
                            if (exception.getMessage().startsWith("Failed to resolve")) {
                                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("onConnectError 1, cause: " + exception.getMessage()));
                            } else if (exception.getMessage().startsWith("Failed to get the input stream of the raw socket: Handshake failed")) {
                                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("onConnectError 2, cause: " + exception.getMessage()));
                            } else if (exception.getMessage().startsWith("Failed to connect to")) {
                                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("onConnectError 3, cause: " + exception.getMessage()));
                            } else if (exception.getMessage().startsWith("Failed to get the input stream of the raw socket: connection closed")) {
                                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("onConnectError 4, cause: " + exception.getMessage()));
                            } else if (exception.getMessage().startsWith("Failed to get the input stream of the raw socket: SSL handshake aborted")) {
                                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("onConnectError 5, cause: " + exception.getMessage()));
                            } else if (exception.getMessage().startsWith("The status code of the opening handshake response is not '101 Switching Protocols'")) {
                                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("onConnectError 6, cause: " + exception.getMessage()));
                            } else if (exception.getMessage().startsWith("Failed to read an opening handshake response from the server")) {
                                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("onConnectError 7, cause: " + exception.getMessage()));
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("onConnectError 10, cause: " + exception.getMessage()));
                            }
                            ime.setConnectionError(ime.getResources().getString(R.string.internet_connection_error));
                            handleClose("onConnectError");
                        }

                        @Override
                        public void onError(WebSocket websocket, WebSocketException exception) {
                            String logMessage = "onError 102, WebSocketException: " + exception.getMessage();
                        }

                        @Override
                        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCodeFrame, boolean closedByServer) {
                            String logMessage = "onDisconnected: closedByServer=" + closedByServer +
                                    " getCloseReason=" + (serverCloseFrame == null ? null : serverCloseFrame.getCloseReason()) + "  ";

                            ime.showInactive();
                            handleClose("onDisconnected");
                        }

                        @Override
                        public void onTextMessage(WebSocket websocket, String text) {

                            // Posted so that parseServerResponse and the main-thread checks in the
                            // methods it calls run on the main thread.
                            MainThread.post(new Runnable() {
                                @Override
                                public void run() {

                                    String devText;
                                    try {
                                        // Read when the message is handled, not when it arrived.
                                        // If there is no input connection, the whole session is
                                        // reset and this message is dropped.
                                        devText = ime.getCurrentText();
                                    } catch (NoInputConnectionException e) {
                                        String logMessage = "onTextMessage but no extractText:" + text;
                                        reset("onTextMessage");
                                        return;
                                    }
                                    parseServerResponse(text, devText);
                                }
                            });
                        }
                        @Override
                        public void handleCallbackError(WebSocket websocket, Throwable cause) {
                        }

                        @Override
                        public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
                            String logMessage = "onSendError" + cause.getMessage();
                        }

                        @Override
                        public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) {
                        }

                        @Override
                        public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) {
                            String logMessage = "onMessageDecompressionError" + cause.getMessage();
                        }

                        @Override
                        public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) {
                            String logMessage = "onTextMessageError" + cause.getMessage();
                        }

                        @Override
                        public void onBinaryMessage(WebSocket websocket, byte[] data) {
                        }

                        @Override
                        public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) {
                            String logMessage = "onMessageError" + cause.getMessage();
                        }

                        @Override
                        public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
                            String logMessage = "onUnexpectedError" + cause.getMessage();
                        }

                        @Override
                        public void onConnected(WebSocket websocket,
                                      Map<String, List<String>> headers) {
                        }

                        @Override
                        public void onTextFrame(WebSocket websocket, WebSocketFrame text) {
                        }

                        @Override
                        public void onBinaryFrame(WebSocket websocket, WebSocketFrame binary) {
                        }

                        @Override
                        public void onPingFrame(WebSocket websocket, WebSocketFrame ping) {
                        }

                        @Override
                        public void onPongFrame(WebSocket websocket, WebSocketFrame pong) {
                        }

                        @Override
                        public void onFrame(WebSocket websocket, WebSocketFrame pong) {
                        }

                        @Override
                        public void onContinuationFrame(WebSocket websocket, WebSocketFrame close) {
                        }

                        @Override
                        public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) {
                            // Both this and onDisconnected call handleClose, so one close can post
                            // two resets and reschedule the reconnect delay twice.
                            handleClose("onCloseFrame");
                            ime.showInactive();
                        }

                        @Override
                        public void onStateChanged(WebSocket websocket, WebSocketState newState) {
                            newState.name();
                        }

                        @Override
                        public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) {
                            String logMessage = thread.getName() + ":" + thread.getId();
                         }

                        @Override
                        public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) {
                        }

                        @Override
                        public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) {
                            String logMessage = thread.getName() + ":" + thread.getId();
                        }

                        @Override
                        public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) {
                        }

                        @Override
                        public void onFrameSent(WebSocket websocket, WebSocketFrame frame) {
                        }

                        @Override
                        public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) {
                        }

                        @Override
                        public void onSendingHandshake(WebSocket websocket, String statusLine, List<String[]> headers) {
                        }

                        @Override
                        public void onTextMessage(WebSocket websocket, byte[] binary) {
                        }
                    });

                    self.socket.addHeader("Accept", "application/json");
                    self.socket.addHeader("Content-Type", "application/json");
                    self.socket.addHeader("Cache-Control", "no-cache");
                    self.socket.addHeader("Origin", "Typecraft_Android");
                    self.socket.addHeader("cookie", cookiesData);

                    String logTime = "wsconnect start. num threads: " + Thread.activeCount();

                    // Returns at once; the outcome arrives through the listener, and the OPEN
                    // state is found by the polling scheduled below.
                    self.socket.connectAsynchronously();
                }
                catch (UnknownHostException e) {
                    throw new RuntimeException("Error 2633 UnknownHostException: " + e.getMessage(), e);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    e.getMessage();
                    throw new RuntimeException(e.getMessage(), e);
                } catch (IOException e) {
                    e.getMessage();
                    e.printStackTrace();
                    throw new RuntimeException(e.getMessage(), e);
                }

                if (connectTimer != null) {
                    connectTimer.cancel();
                }
                connectTimer = new Timer();
                connectTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        pollConnection();
                    }
                }, 200);
            }
        });
    }
    /**
     * Removes the segment on the main thread, queues its id for the server only when notifyServer
     * is true, and posts a suggestion refresh even if the id was not present.
     */
    public void discardSegment(int segmentId, boolean notifyServer, String calledFrom) {

        int prevSize = this.segmentCount();
        this.removeSegment(segmentId);

        if (notifyServer) {
            List<Integer> removedIds = new ArrayList<>();
            removedIds.add(segmentId);
            this.addRemovedIds(removedIds);
        }

        // Posted rather than run inline, so the refresh runs after the current task; a batch of
        // discards queues one refresh each.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ime.refreshSuggestions();
                if (ime.suggestionAdapter != null) {
                    ime.suggestionAdapter.h();
                }
                ime.updateSuggestionViews();
            }
        });
    }

    /**
     * Must run on the main thread because of setCurrentText. With no open socket it returns
     * without sending, and hasPendingChanges and all queued data stay as they were.
     */
    public void sendChanges(String newText, String newTextWithContext, LinkedList<DiffMatchPatch.Diff> dm) {

        if (socket == null || !socket.isOpen()) {
            return;
        }

        this.hasPendingChanges = false;
        // The version is raised before the JSON is built, so "v" carries the same value that
        // parseServerResponse later compares against an acknowledgement.
        this.incrementVersion();
        String segmentData = null;


        this.sendState = 1;
        // These must be set before the send, since the server's reply offsets refer to exactly
        // this text.
        setCurrentText(newText);
        setCurrentContext(newTextWithContext);
        JSONArray diffs = diffsToJson(dm);

        JSONObject j = new JSONObject();
        try {
            j.put("cmd", "mo");
            j.put("dl", diffs);
            j.put("v", version);
            // "td" is always sent as an empty array, and "ig" only when entries are queued; a
            // message looks like {"cmd":"mo","dl":[[0,5],[1,"x"]],"v":3,"td":[],"tr":[]}.
            j.put("td", new JSONArray());

            if (ignoredEntries.length() > 0) {
                //"ig":[{"word":"teeth","i":22,"p":false}],
                j.put("ig", ignoredEntries);
                ignoredEntries = new JSONArray();
            }

            JSONArray removedIdsJson = new JSONArray();
            for (int idEntry : this.removedIds) {
                removedIdsJson.put(idEntry);
            }
            // "tr" is present on every message, empty when nothing was removed.
            j.put("tr", removedIdsJson);

        } catch(JSONException e) {
            throw new RuntimeException(e.getMessage());
        }
        segmentData = j.toString();

        // removedIds is sent with every update, are now sent to server, reset
        removedIds.clear();

        String log = "ws hash: " + socket.hashCode() + " wd: " + wdId + " data: " + segmentData;
        socket.sendText(segmentData);

        updateIme();
    }

    /**
     * Maps a code-point offset in the old text to the new text by walking the diffs, where
     * countOrig counts old text and countNew counts new text. With EQUAL "the ", INSERT "big ",
     * EQUAL "cat", offset 4 becomes 8 + (4 - 4) = 8. An offset inside, or at the first position
     * of, a deleted run gives -1, so a segment whose end touches a deletion is lost.
     */
    public int mapPosition(LinkedList<DiffMatchPatch.Diff> diffs, int textPos) {
        int countOrig = 0;
        int countNew = 0;
        for (int x = 0; x < diffs.size(); x++) {
            DiffMatchPatch.Diff d = diffs.get(x);

            int len = codePointLength(d.text);

            DiffMatchPatch.Operation op = d.operation;
            if (op == DiffMatchPatch.Operation.EQUAL) {
                countOrig += len;
                // The offset lies in this kept run, so it keeps the same distance from the run's
                // start in the new text.
                if (countOrig - 1 >= textPos) {
                    return countNew + (textPos - (countOrig - len));
                }
                countNew += len;
            } else if (op == DiffMatchPatch.Operation.DELETE) {
                countOrig += len;
                if (countOrig - 1 >= textPos) {
                    return -1;
                }
            } else {
                // Inserted text only moves the new-text counter, so an offset at the insertion
                // point lands after the inserted text.
                countNew += len;
            }
        }

        // An offset equal to the old text's length maps to the new text's length, which keeps end
        // offsets at the very end; with an empty diff list only 0 maps, to 0.
        if (textPos == countOrig) {
            return countNew;
        } else {
            return -1;
        }

    }
    /**
     * Must run on the main thread. Both ends of a segment must map for it to stay; otherwise it is
     * dropped locally, and all dropped ids are queued in one addRemovedIds call so that one send
     * reports them together.
     */
    public void fixSegmentPositions( LinkedList<DiffMatchPatch.Diff> dm) {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("RE 977640");
        }


        // A local list that hides the field of the same name; it collects ids during iteration so
        // that removal happens after the loop.
        List<Integer> removedIds = new ArrayList<Integer>();

        for (Map.Entry<Integer,WordSegment> entry : segments.entrySet()) {
            int newStart = mapPosition(dm, entry.getValue().getStart());
            int newEnd   = mapPosition(dm, entry.getValue().getEnd());

            if (newStart == -1 || newEnd == -1) {
                removedIds.add(entry.getKey());
            } else {
                // The WordSegment objects are updated in place, so lists from getSegments taken
                // earlier see the new offsets too.
                entry.getValue().setStart(newStart);
                entry.getValue().setEnd(newEnd);
            }
        }

        if (removedIds.size() > 0) {
            for (int x = 0; x < removedIds.size(); x++) {
                discardSegment(removedIds.get(x), false, "fixSegmentCharacerPositions");
            }
            addRemovedIds(removedIds);
        }
    }

    public String getPreviousContext() {
        return previousContext;
    }
    public String getPreviousText() {
        return previousText;
    }

}
