package com.torvodex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;

import com.torvodex.latin.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import server.SuggestionServer;

/**
 * The start command (README): the host's part of running the keyboard, under Robolectric. Starts the
 * suggestion-server stand-in and points the setting at it, starts LatinIME on an EditText, taps the
 * keys of -Dstart.text, waits for the server's answer, prints the editor's text and the suggestion
 * count, and writes screenshots of the input view and of SettingsActivity to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        final String text = System.getProperty("start.text", "Teh speling is fine.");
        final SuggestionServer server = SuggestionServer.launch(0, null);
        try {
            // Written before the host starts, so ImeHost's own default, set only when the key is
            // absent, does not apply.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("pref_suggestion_server", "ws://127.0.0.1:" + server.getPort() + "/ws").commit();
            final ImeHost host = ImeHost.start(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            host.type(text);
            // Typing only posts work; the server's answer comes over the socket later.
            awaitAnswer(host);
            System.out.println("Editor text: " + host.editText.getText());
            System.out.println("Suggestions: " + WebSocketSyncManager.instance.segmentCount());
            final File dir = new File("target/start");
            dir.mkdirs();
            save(host.ime.getWindow().getWindow().getDecorView(), new File(dir, "input-view.png"));
            save(Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView(),
                    new File(dir, "settings.png"));
            System.out.println("Screenshots: " + dir.getAbsolutePath());
        } finally {
            // Stopped even when typing, waiting or saving fails.
            server.stop();
        }
    }

    /** Runs the main looper until the server has acknowledged the editor's present text (30 s at most). */
    private static void awaitAnswer(ImeHost host) throws InterruptedException {
        // Wall-clock deadline; on timeout the run only prints a line and still writes the
        // screenshots.
        final long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            final WebSocketSyncManager engine = WebSocketSyncManager.instance;
            // Done when the socket is open, sendState is 0, no delay is pending, and the engine's
            // text equals the editor's text normalized the same way.
            if (engine != null && engine.socket != null && engine.socket.isOpen() && engine.sendState == 0
                    && !engine.delayPending
                    && engine.getCurrentText().equals(engine.normalizeText(host.editText.getText().toString()))) {
                return;
            }
            // Advances the looper clock by 100 ms so delayed posts run; the sleep gives the
            // server's threads time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        System.out.println("The suggestion server did not answer in time.");
    }

    private static void save(View view, File file) throws IOException {
        // The view must be laid out, since createBitmap throws on a zero width or height.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
