/*
 * Drives the suggestion flow end to end: each test starts a SuggestionServer on loopback, points
 * the stored server URL at it, and starts LatinIME in an ImeHost. Text is committed through the
 * IME's input connection, and waitFor runs the main looper until the badge, panel or message views
 * reach the expected state. The tests then check the IME window's views, the editor's text and
 * selection, and the frames the server received, read through lastSent. start must run before
 * type, view or lastSent, because those read the host and server fields it sets, and tearDown
 * releases the engine before stopping the server.
 */
package com.torvodex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

import com.github.islamkhsh.CardSliderViewPager;
import com.torvodex.event.KeyInfo;
import com.torvodex.utils.BaseApp;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.SuggestionServer;

/** The suggestion jobs, with LatinIME on an EditText and the server stand-in on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {
    static final String TEXT = "I recieve teh letter";
    /**
     * Set by start or by a test that launches its own server; tearDown stops whichever one is
     * current.
     */
    SuggestionServer server;
    ImeHost host;

    @After
    public void tearDown() throws Exception {
        // Releases the suggestion engine before the server goes down, so the test ends without the
        // engine still holding a connection.
        if (host != null) host.ime.releaseSuggestionEngine("test");
        if (server != null) server.stop();
    }

    void start(String message) throws Exception {
        // Port 0 is requested and the real port is read back with getPort; tests pass null or a
        // status word whose message the IME should show.
        server = SuggestionServer.launch(0, message);
        startIme(server.getPort());
    }

    void startIme(int port) {
        // The URL must be stored before ImeHost.start so the engine reads the loopback address
        // when the IME comes up; commit writes it at once rather than later.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_suggestion_server", "ws://127.0.0.1:" + port + "/ws").commit();
        host = ImeHost.start(InputType.TYPE_CLASS_TEXT);
    }

    void type(String text) {
        // A newCursorPosition of 1 leaves the cursor after the committed text, and updateSelection
        // then reports that cursor to the IME.
        host.ime.getCurrentInputConnection().commitText(text, 1);
        host.updateSelection();
    }

    /** Runs the main looper (its clock too) until the condition holds, for at most 25 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This deadline is wall-clock time, separate from the looper's own clock that idleFor
        // advances.
        final long end = System.currentTimeMillis() + 25000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round moves the looper clock 100 ms so delayed tasks run, then sleeps 20 ms of
            // real time so frames from the socket thread can arrive.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    <T extends View> T view(int id) {
        // Views live in the IME's own window, so they are looked up from its decor view rather
        // than from the editor's activity.
        return host.ime.getWindow().getWindow().getDecorView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    String lastSent() {
        // Reads the most recent frame the server got; tests poll it inside waitFor because frames
        // are sent asynchronously.
        return server.received.get(server.received.size() - 1);
    }

    /** Types TEXT's second misspelling, then its first, waits for the badge and opens the panel. */
    CardSliderViewPager openPanel() throws Exception {
        start(null);
        // The later misspelling goes in first, so "teh" gets id 1; "recieve" gets id 2, as the ig
        // frames in the ignore test show.
        type(" teh letter");
        waitFor(() -> text(R.id.textViewCount).equals("1"));
        host.editText.setSelection(0);
        // Typing at offset 0 yields TEXT: "I " is 0..2, "recieve" is 2..9 and "teh" is 10..13, and
        // the cursor ends at 9.
        type("I recieve");
        waitFor(() -> shown(R.id.textViewCount) && text(R.id.textViewCount).equals("2"));
        // Clicking the logo opens the suggestion panel; idle lets its layout and the first card
        // settle before the pager is returned.
        view(R.id.imageViewLogo).performClick();
        ImeHost.idle();
        return view(R.id.recyclerViewSuggestion);
    }

    View card(int id) {
        // Only the pager's first child is read, which these tests treat as the card for the
        // current finding.
        return ((CardSliderViewPager) view(R.id.recyclerViewSuggestion)).getChildAt(0).findViewById(id);
    }

    @Test
    public void textWithTwoMisspellingsShowsBadgeOfTwo() throws Exception {
        start(null);
        type(TEXT);
        waitFor(() -> shown(R.id.textViewCount) && text(R.id.textViewCount).equals("2"));
        // The mo frame must carry the whole text, not just the typed change.
        assertTrue(lastSent().contains("\"cmd\":\"mo\"") && lastSent().contains(TEXT));
    }

    @Test
    public void panelSelectsSegmentsAndCloseRestoresSelection() throws Exception {
        final CardSliderViewPager pager = openPanel();
        assertTrue(shown(R.id.constraintLayoutSuggestion));
        assertEquals("1/2", text(R.id.textViewCounter));
        // The first card selects "recieve" in the editor: offsets 2..9 of TEXT.
        assertEquals(2, host.editText.getSelectionStart());
        assertEquals(9, host.editText.getSelectionEnd());
        assertEquals("recieve", ((TextView) card(R.id.textCardWord)).getText().toString());

        pager.setCurrentItem(1);
        assertEquals("2/2", text(R.id.textViewCounter));
        // Paging to the second card selects "teh" at 10..13.
        assertEquals(10, host.editText.getSelectionStart());
        assertEquals(13, host.editText.getSelectionEnd());

        view(R.id.imageViewClose).performClick();
        ImeHost.idle();
        assertFalse(shown(R.id.constraintLayoutSuggestion));
        // Closing returns the cursor to 9, where it was when the panel opened, not to the last
        // card's selection.
        assertEquals(9, host.editText.getSelectionStart());
        assertEquals(9, host.editText.getSelectionEnd());
    }

    @Test
    public void replaceCommitsTheWordAndReportsTheDroppedSegment() throws Exception {
        // Tapping the first word option commits it in place of "recieve"; the tr frame then lists
        // id 2, and one card, for "teh", is left.
        openPanel();
        ((ViewGroup) card(R.id.layoutCardWords)).getChildAt(0).performClick();
        waitFor(() -> lastSent().contains("\"tr\":[2]"));
        assertEquals("I receive teh letter", host.editText.getText().toString());
        assertEquals("1/1", text(R.id.textViewCounter));
        assertEquals("teh", ((TextView) card(R.id.textCardWord)).getText().toString());
    }

    @Test
    public void replaceWhileTheEditorGivesNoTextLeavesItUnchanged() throws Exception {
        start(null);
        // An array so the anonymous wrapper can read a flag the test flips after setup.
        final boolean[] refuse = {false};
        host.impl.startInput(new InputConnectionWrapper(host.editText.onCreateInputConnection(host.editorInfo), false) {
            @Override
            public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
                // Returning null mimics an editor that gives no extracted text; the replacement
                // must then leave the text as it is.
                return refuse[0] ? null : super.getExtractedText(request, flags);
            }
        }, host.editorInfo);
        type(TEXT);
        waitFor(() -> shown(R.id.textViewCount) && text(R.id.textViewCount).equals("2"));
        view(R.id.imageViewLogo).performClick();
        ImeHost.idle();
        // The refusal starts only after the panel is open, so detection and display run on real
        // text and only the replace step sees null.
        refuse[0] = true;
        ((ViewGroup) card(R.id.layoutCardWords)).getChildAt(0).performClick();
        ImeHost.idle();
        assertEquals(TEXT, host.editText.getText().toString());
    }

    @Test
    public void ignoreAndIgnoreForeverRemoveCardsAndReportTheWords() throws Exception {
        openPanel();
        // Ignore sends p false and ignore forever sends p true, each with the word and its id; the
        // card goes and the counter drops to 1/1.
        card(R.id.buttonCardIgnore).performClick();
        waitFor(() -> lastSent().contains("\"ig\":[{\"word\":\"recieve\",\"i\":2,\"p\":false}]"));
        waitFor(() -> text(R.id.textViewCounter).equals("1/1"));
        card(R.id.buttonCardIgnoreForever).performClick();
        waitFor(() -> lastSent().contains("\"ig\":[{\"word\":\"teh\",\"i\":1,\"p\":true}]"));
        // Removing the last card hides the whole panel, and neither action touches the editor
        // text.
        waitFor(() -> !shown(R.id.constraintLayoutSuggestion));
        assertEquals(TEXT, host.editText.getText().toString());
    }

    @Test
    public void loginMessageOpensLoginActivityAfterLogout() throws Exception {
        start("should_log_in");
        type("hello");
        final String message = host.ime.getString(R.string.please_login_in);
        waitFor(() -> shown(R.id.textViewMessage) && text(R.id.textViewMessage).equals(message));
        // A cookie is planted so the check below shows that clicking the login message logs out by
        // clearing the store.
        BaseApp.getInstance().getCookieStore().getCookies().add("session=1");
        view(R.id.textViewMessage).performClick();
        assertTrue(BaseApp.getInstance().getCookieStore().getCookies().isEmpty());
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void planMessageOpensThePricingPage() throws Exception {
        start("freetrial_ended");
        type("hello");
        final String message = host.ime.getString(R.string.free_trial_ended);
        waitFor(() -> shown(R.id.textViewMessage) && text(R.id.textViewMessage).equals(message));
        view(R.id.textViewMessage).performClick();
        final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The plan message opens a browser view intent to a page that ends at the prices anchor.
        assertTrue(started.getDataString().endsWith("#prices"));
    }

    @Test
    public void reconnectsAboutTenSecondsAfterTheServerIsBack() throws Exception {
        start(null);
        // The first connection must be up before it can be cut.
        waitFor(() -> server.getConnections().size() == 1);
        final int port = server.getPort();
        // As when the stand-in's process ends: the connection drops without a close frame.
        for (WebSocket c : server.getConnections()) ((WebSocketImpl) c).closeConnection(1006, "stopped");
        server.stop();
        // Waiting for the manager to clear its socket marks the moment of disconnect; the time is
        // taken only after that.
        waitFor(() -> WebSocketSyncManager.instance.socket == null);
        final long closed = System.currentTimeMillis();
        server = SuggestionServer.launch(port, null);
        waitFor(() -> server.getConnections().size() == 1);
        final long seconds = (System.currentTimeMillis() - closed) / 1000;
        // Reconnection must fall between 9 and 15 s of wall time after the drop, giving slack
        // around a ten-second retry.
        assertTrue("reconnected after " + seconds + " s", seconds >= 9 && seconds <= 15);
    }

    @Test
    public void failedConnectShowsTheNoInternetErrorUntilTheServerIsBack() throws Exception {
        final SuggestionServer stopped = SuggestionServer.launch(0, null);
        // Launching then stopping yields a loopback port with nothing listening, so the first
        // connect fails.
        stopped.stop();
        startIme(stopped.getPort());
        final String error = host.ime.getString(R.string.internet_connection_error);
        waitFor(() -> shown(R.id.imageViewNoInternet) && text(R.id.textViewMessage).equals(error));
        // The thinking loader must not stay shown alongside the connection error.
        assertFalse(shown(R.id.progressLoaderThink));
        server = SuggestionServer.launch(stopped.getPort(), null);
        waitFor(() -> !shown(R.id.imageViewNoInternet));
        // The message text, and not only the no-internet icon, must hide once the connection
        // succeeds.
        assertFalse("the error's text goes with its icon", shown(R.id.textViewMessage));
    }

    @Test
    public void anEditThatDropsAFindingMovesTheOthersOnce() throws Exception {
        start(null);
        type("a seperate adress");
        waitFor(() -> text(R.id.textViewCount).equals("2"));
        host.editText.setSelection(0);
        // Gives "We recieve, a seperate adress": the new "recieve" is finding 3, and the other two
        // shift right by 12.
        type("We recieve, ");
        waitFor(() -> text(R.id.textViewCount).equals("3"));
        // Offset 11 is just after the comma, so the delete removes the comma and the text becomes
        // "We recieve a seperate adress".
        host.editText.setSelection(11);
        host.tap(KeyInfo.CODE_DELETE);
        // "recieve" is dropped, then flagged again with a new id.
        waitFor(() -> lastSent().contains("\"tr\":[3]") && WebSocketSyncManager.instance.sendState == 0
                && text(R.id.textViewCount).equals("3"));
        view(R.id.imageViewLogo).performClick();
        ImeHost.idle();
        final String[] words = {"recieve", "seperate", "adress"};
        // Each card must select its word exactly, which holds only if the one-character deletion
        // moved the later findings by one and not twice.
        for (int i = 0; i < words.length; i++) {
            ((CardSliderViewPager) view(R.id.recyclerViewSuggestion)).setCurrentItem(i);
            assertEquals(words[i], host.editText.getText().subSequence(
                    host.editText.getSelectionStart(), host.editText.getSelectionEnd()).toString());
        }
    }

    @Test
    public void lineProgressShowsOnIndex() throws Exception {
        start(null);
        waitFor(() -> server.getConnections().size() == 1);
        type("teh");
        // Half a second of looper time lets the debounced request go out before stepping starts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        final long end = System.currentTimeMillis() + 10000;
        // Task by task, as the progress frame comes before the answer that hides it.
        while (!shown(R.id.line_progress)) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(getMainLooper()).runOneTask();
        }
    }

    @Test
    public void emojiPopupCommitsAnEmojiAndItsBackspaceDeletes() throws Exception {
        start(null);
        type("ab");
        // The cursor goes between "a" and "b" so the emoji lands mid-text.
        host.editText.setSelection(1);
        host.updateSelection();
        host.ime.showEmojiPopup();
        final ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((ViewGroup) popup.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("a\uD83D\uDE00b", host.editText.getText().toString());
        // The emoji is one code point but two UTF-16 chars, so the cursor moves from 1 to 3.
        assertEquals("the cursor follows the emoji", 3, host.editText.getSelectionStart());
        ((ViewGroup) popup.getChildAt(1)).getChildAt(1).performClick();
        ImeHost.idle();
        assertEquals("ab", host.editText.getText().toString());
    }
}
