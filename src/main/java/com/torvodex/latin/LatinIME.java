/*
 * Runs an input method service whose keyboard carries an overlay of text suggestions from a
 * WebSocketSyncManager. Platform start and finish callbacks go through ImeHandler, which can hold
 * them back while a MSG_START_INPUT marker is queued and replay them later; the *Internal methods
 * then call the platform's own handlers. Key and text events pass through InputLogic and then
 * KeyboardSwitcher, together with the input context and shift state. The engine is created in
 * initSuggestions when the input view starts and released when the view finishes. Opening the
 * panel saves the field's selection and selects a segment; closing it puts the selection back if
 * the field still shows that segment.
 */
package com.torvodex.latin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.github.islamkhsh.CardSliderViewPager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torvodex.LoginActivity;
import com.torvodex.MainThread;
import com.torvodex.R;
import com.torvodex.SelectionNotifier;
import com.torvodex.SuggestionAdapter;
import com.torvodex.WebSocketSyncManager;
import com.torvodex.event.ActionEvent;
import com.torvodex.event.KeyInfo;
import com.torvodex.keyboard.EditorInfoUtils;
import com.torvodex.keyboard.KeyState;
import com.torvodex.keyboard.KeyboardActionListener;
import com.torvodex.keyboard.KeyboardSettingsLoader;
import com.torvodex.keyboard.KeyboardSwitcher;
import com.torvodex.keyboard.MainKeyboardView;
import com.torvodex.latin.dictionary.Dictionaries;
import com.torvodex.latin.inputlogic.InputLogic;
import com.torvodex.latin.settings.CurrentSettings;
import com.torvodex.latin.settings.PreferenceValues;
import com.torvodex.latin.settings.SettingsActivity;
import com.torvodex.latin.utils.ActivityUtils;
import com.torvodex.latin.utils.ColorUtils;
import com.torvodex.latin.utils.IntentFactory;
import com.torvodex.latin.utils.ThemeUtils;
import com.torvodex.latin.utils.ViewUtils;
import com.torvodex.latin.utils.WeakHandler;
import com.torvodex.listener.StatusListener;
import com.torvodex.model.WordSegment;
import com.torvodex.support.AppContext;
import com.torvodex.support.LocaleUtils;
import com.torvodex.support.ViewBinder;
import com.torvodex.utils.BaseApp;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class LatinIME extends InputMethodService implements KeyboardActionListener {

    static final String TAG = LatinIME.class.getSimpleName();
    /**
     * Delay before a queued MSG_HIDE_SUGGESTIONS resets the keyboard switcher after the input view
     * finishes; a new input view within this time cancels it.
     */
    static final long HIDE_DELAY_MILLIS = TimeUnit.SECONDS.toMillis( 10);
    /**
     * Set to 1 by showMessage, 2 by showInactive and 3 by showLoading, each inside a main-thread
     * post. showLoading posts nothing while the value is 3.
     */
    private int inputState = 0;

    public SuggestionAdapter suggestionAdapter;
    private View inputView;
    private ImeController controller;
    private AlertDialog optionsDialog;
    private MainKeyboardView keyboardView;
    private ImageView closeButton,logoImage, noInternetIcon;
    private LinearLayout suggestionContainer, suggestionLayout ;
    private TextView suggestionText,writingText, messageText,countBadgeText,counterText;
    private ProgressBar thinkProgress;
    private CircleProgressBar lineProgress;
    private FrameLayout badgeFrame;
    private CardSliderViewPager suggestionPager;
    /**
     * Bar colour and system UI flags captured by applyNavigationBarStyle when the window shows;
     * applyNavigationBarColor puts them back when it hides. Both stay 0 until a first capture.
     */
    private int savedNavigationBarColor = 0;
    private int savedSystemUiVisibility = 0;
    final InputLogic inputLogic = new InputLogic(this);
    private ViewBinder.Binding inputViewHelper;


    /**
     * Used by switchKeyboard only when isInputViewReady is false.
     */
    private final SubtypeSwitchHelper subtypeTracker = new SubtypeSwitchHelper();
    WebSocketSyncManager suggestionEngine;

    private final ImeHandler imeHandler = new ImeHandler(this);

    /**
     * Last message sent by the engine with status 1; status 0 empties it. showSuggestions displays
     * it when there are no segments.
     */
    private String suggestionMessage="";
    /**
     * True while the suggestion panel covers the keyboard. showSuggestion selects segments only
     * while it is true, and refreshSuggestions does nothing while it is false.
     */
    private boolean suggestionsShown = false;

    /**
     * Buffer for text from the popup listener in showEmojiPopup. commitPendingText sends it and
     * empties it.
     */
    private StringBuilder pendingCommitText  = new StringBuilder();

    /**
     * Cuts text by code-point positions rather than char indexes, so a surrogate pair counts as
     * one position. E.g. for "a😀b", positions 1..2 map to chars 1..3 and return the emoji.
     * Positions out of range are logged to Crashlytics with the text and bounds, then rethrown.
     */
    public static String substringByCodePoints(String text, int start, int end) {
        final int startPos;
        final int endPos;
        try {
            startPos = text.offsetByCodePoints(0, start);
            endPos = text.offsetByCodePoints(0, end);
        } catch (IndexOutOfBoundsException e) {
            FirebaseCrashlytics.getInstance().log("Index out of bounds in subStringByUnicodePosition, "
                    + "currentString = [" + text + "], start=" + start + " end=" + end);
            throw e;
        }
        return text.substring(startPos, endPos);
    }

    /**
     * Settings reload only when the UI mode key differs from the current settings. The switcher is
     * told the new uiMode every time, before super runs.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (settings.current().uiModeKey != PreferenceValues.getUiModeKey(configuration)) {
            updateSettings();
        }
        keyboardSwitcher.setUiMode(configuration.uiMode);
        super.onConfigurationChanged(configuration);
    }

    /**
     * The singletons are initialised before super.onCreate and before updateSettings, which reads
     * the controller's locale and loads into the settings instance.
     */
    @Override
    public void onCreate() {
        PreferenceValues.init(this);
        Dictionaries.init(AppContext.get(this));
        ImeController.initialize(this);
        controller = ImeController.getInstance();
        KeyboardSwitcher.init(this);
        FeedbackController.init(this);
        super.onCreate();

        // Load the shift delay
        imeHandler.loadShiftDelay();
        updateSettings();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        // onDestroy unregisters this receiver.
        registerReceiver(ringerReceiver, filter);
    }

    final PreferenceValues settings;
    final KeyboardSwitcher keyboardSwitcher;

    {
        settings = PreferenceValues.getInstance();
        keyboardSwitcher = KeyboardSwitcher.getInstance();

    }

    @Override
    public View onCreateInputView() {
        // The switcher builds the input view for the current uiMode; onStartInputView later finds
        // the overlay views through this container's parent.
        return keyboardSwitcher.createInputView(getResources().getConfiguration().uiMode);
    }

    @Override
    public void onDestroy() {
        // The engine is released before settings and the receiver are torn down.
        releaseSuggestionEngine("onDestroy");
        settings.release();
        unregisterReceiver(ringerReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        // Suggestion mode never uses fullscreen. Otherwise fullscreen needs the platform's
        // consent, resource support, and either no editor info or an editor without
        // IME_FLAG_NO_EXTRACT_UI.
        if(isSuggestionMode()){
            return false;
        }
        boolean fullscreenSupported = PreferenceValues.isFullscreenSupported(getResources());
        if (!super.onEvaluateFullscreenMode() || !fullscreenSupported) {
            return false;
        }
        EditorInfo editorInfo = getCurrentInputEditorInfo();
        return editorInfo == null || (editorInfo.imeOptions & EditorInfo.IME_FLAG_NO_EXTRACT_UI) == 0;
    }

    @Override
    public void onFinishInput() {
        // The handler may hold this back while a MSG_START_INPUT marker is queued and replay it
        // with the next start or finish.
        imeHandler.onFinishInputWithDelay();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        // The engine is dropped and the status views are reset. The null check covers a view that
        // never reached onStartInputView, where these views are looked up together.
        releaseSuggestionEngine("onFinishInputView");
        if(messageText !=null){
            countBadgeText.setVisibility(View.GONE);
            countBadgeText.setText("");
            noInternetIcon.setVisibility(View.GONE);
            messageText.setVisibility(View.GONE);
            thinkProgress.setVisibility(View.GONE);
            lineProgress.setVisibility(View.GONE);
            lineProgress.setProgress(0);
            messageText.setText("");
        }

        imeHandler.onFinishInputViewWithDelay(finishingInput);

    }
    private boolean isSuggestionMode() {
        KeyboardSwitcher keyboardSwitcher = KeyboardSwitcher.getInstance();
        // True when the platform would not show the input view but the switcher still allows it
        // for the current settings and keyboard mode.
        return !onEvaluateInputViewShown() && keyboardSwitcher.isInputViewAllowed(settings.current(), keyboardSwitcher.getKeyboardMode());
    }
    @Override
    public boolean onShowInputRequested(int flags, boolean configChange) {
        // In suggestion mode the window is shown even where the platform's default would refuse.
        if (isSuggestionMode()) {
            return true;
        }
        return super.onShowInputRequested(flags, configChange);
    }


    @Override
    public void onStartInput(EditorInfo info, boolean restarting) {
        imeHandler.onStartInputWithDelay(info, restarting);
    }

    @Override
    public void onStartInputView(final EditorInfo info, final boolean restarting) {
        // Without the input container or its parent nothing is bound, and the handler is not
        // called for this start.
        if(keyboardSwitcher.getInputContainer() ==null){
            return;
        }
        final View rootView = (View) keyboardSwitcher.getInputContainer().getParent();
        if(rootView ==null){
            return;
        }

        // The overlay views are looked up again on every start, so the fields always refer to the
        // current input view.
        suggestionLayout = rootView.findViewById(R.id.constraintLayoutSuggestion);
        suggestionContainer = rootView.findViewById(R.id.lvSuggestion);
        keyboardView =rootView.findViewById(R.id.keyboard_view);
        messageText = rootView.findViewById(R.id.textViewMessage);
        thinkProgress =rootView.findViewById(R.id.progressLoaderThink);
        lineProgress =rootView.findViewById(R.id.line_progress);
        countBadgeText = rootView.findViewById(R.id.textViewCount);
        noInternetIcon =rootView.findViewById(R.id.imageViewNoInternet);
        badgeFrame = rootView.findViewById(R.id.frameBadge);
        counterText =rootView.findViewById(R.id.textViewCounter);
        suggestionPager = rootView.findViewById(R.id.recyclerViewSuggestion);
        logoImage= rootView.findViewById(R.id.imageViewLogo);
        suggestionText= rootView.findViewById(R.id.textViewSuggestion);
        writingText = rootView.findViewById(R.id.textViewWirting);
        closeButton =rootView.findViewById(R.id.imageViewClose);

        int mode = KeyboardSettingsLoader.fromContext(this).themeId;
        // Themes 1 and 3 get the light suggestion background and 2 and 4 the dark one; any other
        // theme keeps the current background.
        switch (mode) {
            case 1:
            case 3: {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        suggestionContainer.setBackgroundColor(ContextCompat.getColor(LatinIME.this,R.color.background_light));
                    }
                });

                break;
            }
            case 2:
            case 4: {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        suggestionContainer.setBackgroundColor(ContextCompat.getColor(LatinIME.this,R.color.background_dark));
                    }
                });
                break;
            }
            default:
                break;
        }

        logoImage.setOnClickListener(this::onLogoClick);
        closeButton.setOnClickListener(this::onCloseClick);
        messageText.setOnClickListener(this::onMessageClick);

        // A panel left open from an earlier start is closed before a new engine and adapter are
        // set up.
        if(suggestionsShown) {
            suggestionsShown = false;
            hideSuggestionPanel();
        }

        // initSuggestions builds the adapter around the current input connection, so it runs only
        // when one exists.
        if(getCurrentInputConnection()!= null) {
            initSuggestions();
        }
        imeHandler.onStartInputViewWithDelay(info, restarting);
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);
        // The engine hears about every selection change, even while the input view is hidden. The
        // keyboard refreshes only when the view is shown and InputLogic reports that the change
        // needs it.
        if(suggestionEngine !=null) {
            SelectionNotifier.notifyChange(suggestionEngine);
        }
        if (!isInputViewShown()) return;
        if (inputLogic.onSelectionUpdated(newSelStart, newSelEnd)) {
            keyboardSwitcher.refreshKeyboard(getInputContext(), getShiftState());
        }
    }

    /**
     * Forwards ringer mode changes so the feedback controller can adjust.
     */
    private final BroadcastReceiver ringerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
                FeedbackController.getInstance().onRingerChanged();
            }
        }
    };

    /**
     * Popups are dismissed, and the bar colour saved when the window showed is put back.
     */
    @Override
    public void onWindowHidden() {
        super.onWindowHidden();
        final MainKeyboardView mainKeyboardView = keyboardSwitcher.getKeyboardView();
        if (mainKeyboardView != null) {
            mainKeyboardView.dismissPopups();
        }
        applyNavigationBarColor();
    }

    @Override
    public void onWindowShown() {
        super.onWindowShown();
        if (isInputViewShown()) {
            applyNavigationBarStyle();
        }
    }

    /**
     * Acts only on API 28 and above with navBarColored set, and only when the IME dialog has a
     * window.
     */
    private void applyNavigationBarColor() {
        if (Build.VERSION.SDK_INT < 28 || !settings.current().navBarColored) {
            return;
        }
        final Window w = getWindow().getWindow();
        if (w == null) return;
        w.setNavigationBarColor(savedNavigationBarColor);
        w.getDecorView().setSystemUiVisibility(savedSystemUiVisibility);
    }
    /**
     * Saves the bar colour and UI flags, then applies the keyboard's colour. The light-navigation
     * flag is added for a light colour and removed for a dark one; all other saved flags stay as
     * they were.
     */
    private void applyNavigationBarStyle() {
        if (Build.VERSION.SDK_INT < 28 || !settings.current().navBarColored) {
            return;
        }

        final int inputviewColor = PreferenceValues.resolveNavColor(AppContext.get(this), this);

        final Window w = getWindow().getWindow();
        if (w == null) return;
        savedNavigationBarColor = w.getNavigationBarColor();
        w.setNavigationBarColor(inputviewColor);
        final View decorView = w.getDecorView();
        savedSystemUiVisibility = decorView.getSystemUiVisibility();
        if (ColorUtils.isLight(inputviewColor)) {
            decorView.setSystemUiVisibility(savedSystemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            decorView.setSystemUiVisibility(savedSystemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * The char range that setSelectionByUnicode last selected for a suggestion, or -1 for
     * none. restoreSelection puts back the saved range only while the field's selection still
     * equals this range.
     */
    int correctionStart = -1;
    int correctionEnd = -1;
    /**
     * The field's selection, in chars, from before the panel selected a segment.
     * CommitSuggestionTask shifts it after a replacement, and it is applied clamped to the text
     * length.
     */
    int savedSelectionStart;
    int savedSelectionEnd;



    /**
     * The window always fills its parent's height. The input area and input view wrap their
     * content in fullscreen mode and fill the parent otherwise, with the input area held to the
     * bottom.
     */
    private void updateInputViewLayout() {
        final Window window = getWindow().getWindow();
        ViewUtils.setWindowHeight(window, WindowManager.LayoutParams.MATCH_PARENT);

        if (inputView != null) {
            final int inputHeight;
            if (isFullscreenMode()) {
                inputHeight = WindowManager.LayoutParams.WRAP_CONTENT;
            } else {
                inputHeight = WindowManager.LayoutParams.MATCH_PARENT;
            }
            final View inputArea = window.findViewById(android.R.id.inputArea);
            ViewUtils.setHeight(inputArea, inputHeight);
            ViewUtils.setGravity(inputArea, Gravity.BOTTOM);

            ViewUtils.setHeight(inputView, inputHeight);
        }
    }

    @Override
    public void setInputView(View view) {
        super.setInputView(view);
        inputView = view;
        inputViewHelper = ViewBinder.bind(view);

        // The new view gets its sizes at once; updateFullscreenMode repeats this whenever
        // fullscreen mode changes.
        updateInputViewLayout();
    }

    /**
     * Action 1 refreshes the keyboard at once. Action 2 queues a delayed shift refresh, replacing
     * any refresh already queued. Other actions do nothing.
     */
    private void handleActionEvent(final ActionEvent result) {
        final int command = result.getAction();

        switch(command) {
            case 1:
                keyboardSwitcher.refreshKeyboard(getInputContext(), getShiftState());
                break;
            case 2:
                imeHandler.scheduleShiftUpdate();
                break;
            default:
                break;
        }

    }

    @Override
    public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
        // The controller gets the new subtype before InputLogic and onSubtypeChanged read state
        // from it.
        controller.updateSubtype(subtype);
        inputLogic.onSubtypeChanged();
        onSubtypeChanged();
    }

    /**
     * The whole buffer is committed with the cursor after it, then emptied so the same text is not
     * committed twice.
     */
    private void commitPendingText(InputConnection ic) {
        if(pendingCommitText.length() > 0) {
            ic.commitText(pendingCommitText, 1);
            pendingCommitText.setLength(0);
        }
    }

    /**
     * A positive code goes in the first argument with 0 as the second. Zero or a negative code
     * goes in the second with -1 as the first. E.g. 97 gives (97, 0) and -5 gives (-1, -5).
     */
    public static KeyInfo createKeyEvent(int code, int x, int y, boolean isRepeat) {
        final int codeResult;
        final int resultKey;

        if (code > 0) {
            codeResult = 0;
            resultKey = code;
        } else {
            codeResult = code;
            resultKey = -1;
        }

        return KeyInfo.create(resultKey, codeResult, x, y, isRepeat);
    }

    /**
     * Selects, in the field, the segment at a sorted position and updates the counter. It does
     * nothing for a negative position or with no engine. The counter is emptied when the panel is
     * closed or the position is past the last segment. E.g. 3 segments and position 1 show 2 over
     * the adapter's count.
     */
    synchronized final void showSuggestion(final int position) {
        if(position>=0&& suggestionEngine!=null) {
            if (suggestionEngine.segmentCount()>0&&suggestionsShown&&suggestionEngine.segmentCount()-1>=position){
                counterText.setText((position+1)+"/"+suggestionPager.getAdapter().c());
                final InputConnection ic = getCurrentInputConnection();
                final WordSegment suggestion = suggestionEngine.getSortedSegment(position);
                if(ic!=null) {
                    String currentString;
                    String newString;
                    // The field's text is read fresh. Without a connection or extracted text,
                    // nothing is selected.
                    try {
                        currentString = LatinIME.this.getCurrentText();
                        newString =suggestionEngine.normalizeText(currentString);
                    }catch(NoInputConnectionException x){
                        return;
                    }

                    // Both the raw and normalised text go to the engine before the segment's
                    // positions are mapped onto the raw text.
                    suggestionEngine.updateTextIfChanged(currentString,newString);


                    // Any failure while mapping positions or setting the selection is rethrown
                    // unchecked, with a fixed code and the cause's message.
                    try {
                        setSelectionByUnicode(ic, currentString, suggestion.getStart(), suggestion.getEnd());
                    } catch (Exception x){
                        throw new RuntimeException("error 834692 ["+x.getMessage()+"]",x);
                    }
                }

            }else{
                counterText.setText("");
            }
        }
    }

    /**
     * Shift passes through only while the current key is active. Otherwise it becomes the symbols
     * shift. Other codes are unchanged.
     */
    private int fixKeyCode(int code) {
        if (KeyInfo.CODE_SHIFT == code) {
            KeyState keyState = keyboardSwitcher.getCurrentKey();
            if (keyState != null && keyState.keyInfo.isActive()) {
                return code;
            }
            return KeyInfo.CODE_SYMBOLS_SHIFT;
        }
        return code;
    }


    /**
     * Gives no feedback during a gesture. For repeats (count > 0), a delete with nothing to delete
     * and even repeat counts stay silent. Haptics fire only on the first press. E.g. counts 0, 1,
     * 2, 3 sound at 0, 1 and 3 and vibrate at 0.
     */
    private void handleKeyFeedback(int keyCode, int count) {
        final MainKeyboardView keyboardView = keyboardSwitcher.getKeyboardView();
        if (keyboardView != null && keyboardView.isGestureActive()) {
            return;
        }

        if (count > 0) {
            if (KeyInfo.CODE_DELETE == keyCode && !inputLogic.connection.canDelete()) {
                return;
            }
            if (count % 2 == 0) {
                return;
            }
        }

        final FeedbackController feedback = FeedbackController.getInstance();

        if (count == 0) {
            feedback.performHaptic(keyboardView);
        }

        feedback.playSound(keyCode);
    }

    /**
     * Combines the current settings with the controller's mode through InputLogic. Every switcher
     * call passes this together with getShiftState.
     */
    int getInputContext() {
        final CurrentSettings currentSettings = settings.current();
        return inputLogic.resolveMode(currentSettings, controller.getState().getMode());
    }

    int getShiftState() {
        return inputLogic.getMode();
    }

    public void setSubtype(InputMethodSubtype subtype) {
        // Subtype changes need the IME window's token, read from its layout attributes.
        IBinder binder = getWindow().getWindow().getAttributes().token;

        controller.setCurrentSubtype(binder, subtype);
    }

    private boolean isOptionsDialogShowing() {
        return optionsDialog != null && optionsDialog.isShowing();
    }

    public void switchKeyboard() {
        IBinder binder = getWindow().getWindow().getAttributes().token;

        // When isInputViewReady is true, the controller hides the input method. Otherwise
        // subtypeTracker decides.
        if (isInputViewReady()) {
            controller.setInputMethodVisible(binder, false);
        } else {
            subtypeTracker.switchSubtype(binder, controller);
        }
    }

    /**
     * Attaches the dialog to the keyboard view's window as an attached dialog. It returns without
     * showing while that view has no window token, and optionsDialog is recorded only when the
     * dialog is shown.
     */
    private void showDialog(AlertDialog dialog) {
        final IBinder windowToken = keyboardSwitcher.getKeyboardView().getWindowToken();
        if (windowToken == null) {
            return;
        }
        final Window window = dialog.getWindow();
        final WindowManager.LayoutParams wl = window.getAttributes();
        wl.token = windowToken;
        wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        window.setAttributes(wl);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        optionsDialog = dialog;
        dialog.show();
    }

    /**
     * Item 0 starts the activity from IntentFactory for the controller's package, titled with the
     * language selection label. Item 1 calls openSettings. The dialog closes before either runs.
     * The local settings label hides the settings field inside this method.
     */
    private void showInputOptionsDialog() {
        final String title = getString(R.string.english_ime_input_options);

        final CharSequence selectLanguage = getString(R.string.language_selection_title);
        final CharSequence settings = getString(
                ActivityUtils.getLabelRes(LatinIME.this, SettingsActivity.class));

        final CharSequence [] items = new CharSequence [] {
                selectLanguage,
                settings
        };
        final String packageName = controller.getPackageName();
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
                switch (i) {
                    case 0: {
                        Intent intent = IntentFactory.create(packageName, Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent.putExtra(Intent.EXTRA_TITLE, selectLanguage);
                        startActivity(intent);
                        break;
                    }
                    case 1: {
                        openSettings();
                        break;
                    }
                }
            }
        };

        final Context context = ThemeUtils.themed(LatinIME.this);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setItems(items, listener)
                .setTitle(title);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        showDialog(dialog);
    }

    private void onLogoClick(View v) {
        showSuggestions();
    }
    private void onCloseClick(View v) {
        hideSuggestionPanel();
    }

    /**
     * The displayed text is compared with string resources. The login message logs the session out
     * and opens LoginActivity. The trial-ended and plan messages open the pricing page in a
     * browser. Any other text does nothing.
     */
    private void onMessageClick(View v) {
        if(messageText.getText().toString().equals(getResources().getString(R.string.please_login_in))){
            BaseApp.getInstance().getSession().logout();

            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }else if(messageText.getText().toString().equals(getResources().getString(R.string.free_trial_ended))||messageText.getText().toString().equals(getResources().getString(R.string.paid_plan_exhausted))
                ||messageText.getText().toString().equals(getResources().getString(R.string.paid_plan_expired))){

           Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/"+"#prices"));
           intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
           startActivity(intent);
       }
    }

    /**
     * Added to the pager in showSuggestions and removed in hideSuggestionPanel. Two of its
     * callbacks pass the reported position to showSuggestion, so paging moves the field's
     * selection to that segment.
     */
    private final com.github.islamkhsh.i.f_2.d_2 pagerListener = new com.github.islamkhsh.i.f_2.d_2() {
        @Override
        public void a(int state) {
            super.a(state);
        }

        @Override
        public void b(int position, float positionOffset, int positionOffsetPixels) {
            super.b(position, positionOffset, positionOffsetPixels);
            showSuggestion(position);


        }

        @Override
        public void c(int position) {
            super.c(position);
            showSuggestion(position);


        }
    };


    /**
     * showSuggestions rebinds the close button to this, and it closes the panel like onCloseClick.
     */
    private void onRefreshClick(View v) {
        hideSuggestionPanel();
    }

    /**
     * A keyboard refresh is queued and settings reload. The switcher restarts input only if a
     * keyboard view exists.
     */
    private void onSubtypeChanged() {
        imeHandler.requestStateUpdate();
        updateSettings();
        if (keyboardSwitcher.getKeyboardView() != null) {
            keyboardSwitcher.startInput(
                    getCurrentInputEditorInfo(),
                    settings.current(),
                    getInputContext(),
                    getShiftState());
        }

    }

    /**
     * Loads settings for the controller's locale, the current editor info and fullscreen state,
     * then gives the result to the feedback controller.
     */
    private void updateSettings() {
        final Locale locale = controller.getLocale();
        final EditorInfo info = getCurrentInputEditorInfo();
        settings.load(
                this,
                locale,
                new SettingsLoadListener(info, isFullscreenMode()));
        final CurrentSettings current = settings.current();
        FeedbackController.getInstance().applySettings(current);

    }

    /**
     * Puts back the saved selection only if the field still selects exactly the segment range from
     * setSelectionByUnicode; a selection the user moved is kept. Missing connection or text
     * returns before the range is cleared. E.g. segment 4..9 still selected and saved 12..12: the
     * cursor goes back to 12.
     */
    private void restoreSelection() {
        final InputConnection ic = getCurrentInputConnection();
        if (ic == null){
            return;
        }
        final ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);

        if (extracted == null || extracted.text == null){
            return;
        }
        if(extracted.selectionStart == correctionStart&&extracted.selectionEnd == correctionEnd) {
            getCurrentInputConnection().setSelection(
                    Math.min(extracted.text.length(), savedSelectionStart), Math.min(extracted.text.length(), savedSelectionEnd));
        }
        correctionStart = -1;
        correctionEnd = -1;
    }

    /**
     * showSuggestions calls this before selecting the first segment, so restoreSelection can
     * return to the selection the field had before the panel.
     */
    private void saveSelection() {
        InputConnection ic = getCurrentInputConnection();
        ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
        if (extracted == null) return;
        savedSelectionStart = extracted.selectionStart;
        savedSelectionEnd = extracted.selectionEnd;
    }

    /**
     * The field's selection is saved only when it differs from the last segment range. Moving
     * between segments therefore keeps the user's original selection rather than the previous
     * segment. Positions are code points into currentString; a failure rethrows with the bounds
     * and a fresh copy of the text.
     */
    public void setSelectionByUnicode(final InputConnection ic, final String currentString,
                                      int start, int end) {
        ExtractedText extracted = getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);
        final int currentSelectionStart = extracted.selectionStart;
        if(currentSelectionStart != correctionStart || extracted.selectionEnd != correctionEnd) {
            savedSelectionStart = currentSelectionStart;
            savedSelectionEnd = extracted.selectionEnd;
        }




        final int startPos;
        final int endPos;
        try {
            startPos = currentString.offsetByCodePoints(0, start);
            endPos = currentString.offsetByCodePoints(0, end);
        } catch (IndexOutOfBoundsException e) {
            throw  new IndexOutOfBoundsException("Error 723623 "+e.getMessage()+" currentString ["+currentString+"] startUnicode: "+start+
                    " endUnicode: "+end+" fresh extraction: ["+extracted.text.toString()+"]");
        }
        // Char offsets, as restoreSelection and the check above compare them with the field's.
        correctionStart = startPos;
        correctionEnd = endPos;
        ic.setSelection(startPos, endPos);
    }
    /**
     * True only when the window has a token, the controller reports it ready and settings are
     * enabled.
     */
    public boolean isInputViewReady() {
        IBinder binder = getWindow().getWindow().getAttributes().token;

        if (binder == null) return false;

        final boolean alive = settings.current().isEnabled();

        return controller.isWindowReady(binder) && alive;
    }

    /**
     * Skipped when no layout inflater service is found. The object built here gets a width of
     * MATCH_PARENT and a height of the input container plus the _40sdp dimension, and is shown at
     * the container's bottom. One listener commits the picked item's text through
     * pendingCommitText; the other sends one delete key press.
     */
    public void showEmojiPopup() {
        if (getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) != null) {
            github.ankushsachdeva.emojicon.f_2 emojiPopup = new github.ankushsachdeva.emojicon.f_2(keyboardSwitcher.getInputContainer(), this);
            emojiPopup.setBackgroundDrawable(null);
            int offset = (int) getResources().getDimension(R.dimen._40sdp);
            emojiPopup.j(WindowManager.LayoutParams.MATCH_PARENT, keyboardSwitcher.getInputContainer().getHeight() + offset);
            emojiPopup.showAtLocation(keyboardSwitcher.getInputContainer(), Gravity.BOTTOM, 0, 0);
            emojiPopup.i(new github.ankushsachdeva.emojicon.f_2.f_3() {});
            emojiPopup.h(new github.ankushsachdeva.emojicon.b.b_2() {
                @Override
                public void a(github.ankushsachdeva.emojicon.j.a emojicon) {
                    pendingCommitText.append(emojicon.d());
                    commitPendingText(getCurrentInputConnection());
                }
            });
            emojiPopup.g(new github.ankushsachdeva.emojicon.f_2.e_2() {
                @Override
                public void a(View view) {
                    sendDownUpKeyEvent(KeyEvent.KEYCODE_DEL);
                }
            });
        }
    }

    /**
     * A down event and then an up event go to the current connection, making one full key press.
     */
    private void sendDownUpKeyEvent(int keyCode) {
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        getCurrentInputConnection().sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Serialises IME lifecycle and keyboard updates on a handler; when getOwner returns null, each
     * method and message returns without effect. Finish and start callbacks that arrive while
     * MSG_START_INPUT is queued only set flags. The next call that goes through replays them in
     * this order: finish view, finish input, start input.
     */
    public final class ImeHandler extends WeakHandler<LatinIME> {
        /**
         * Editor info of the last started input view. A repeat start with the same info while the
         * marker is queued is dropped.
         */
        private EditorInfo lastInfo;
        private boolean resumePending, restartPending;
        private boolean startPending, finishPending, finishViewPending;
        private int shiftDelay;

        public ImeHandler(LatinIME owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            LatinIME ime = getOwner();
            if (ime == null) return;

            // MSG_START_INPUT has no case here: it acts only as a time-window marker checked with
            // hasMessages. For the suggestion strip, arg1 is the restarting flag and arg2 the
            // mode; the keyboard restarts when loadSuggestions returns true.
            switch (msg.what) {
                case MSG_REQUEST_STATE_UPDATE:
                case MSG_UPDATE_SHIFT_STATE:
                    ime.keyboardSwitcher.refreshKeyboard(ime.getInputContext(), ime.getShiftState());
                    break;
                case MSG_SET_SUBTYPE:
                    ime.setSubtype((InputMethodSubtype) msg.obj);
                    break;
                case MSG_UPDATE_SUGGESTION_STRIP: {
                    final CurrentSettings currentSettings = ime.settings.current();
                    if (ime.inputLogic.loadSuggestions(msg.arg1 == 1, msg.arg2, this)) {
                        ime.keyboardSwitcher.startInput(ime.getCurrentInputEditorInfo(),
                                currentSettings, ime.getInputContext(), ime.getShiftState());
                    }
                    break;
                }
                case MSG_WAIT_FOR_DICTIONARY_LOAD:
                    Log.i(TAG, "Timeout waiting for dictionary load");
                    break;
                case MSG_HIDE_SUGGESTIONS:
                    ime.onSettingsReset();
                    break;
            }

        }

        public void cancelHideMessage() {
            removeMessages(MSG_HIDE_SUGGESTIONS);
        }

        public boolean hasHideMessage() {
            return hasMessages(MSG_HIDE_SUGGESTIONS);
        }

        /**
         * Until this runs, shiftDelay is 0 and shift refreshes are queued without delay.
         */
        public void loadShiftDelay() {
            final LatinIME ime = getOwner();
            if (ime == null) return;

            shiftDelay = ime.getResources().getInteger(R.integer.config_delay_in_milliseconds_to_update_shift_state);
        }

        public void onFinishInputWithDelay() {
            // While the marker is queued, the finish is only recorded for dispatchPending.
            if (hasMessages(MSG_START_INPUT)) {
                finishPending = true;
                return;
            }

            final LatinIME ime = getOwner();
            if (ime != null) {
                dispatchPending(ime, null, false);
                ime.finishInputInternal();
            }
        }

        /**
         * After finishing, a hide is queued unless one is already pending, so at most one is
         * outstanding. E.g. leaving a field queues a hide 10 s out; a new input view within that
         * time cancels it.
         */
        public void onFinishInputViewWithDelay(boolean finishingInput) {
            if (hasMessages(MSG_START_INPUT)) {
                finishViewPending = true;
                return;
            }
            final LatinIME ime = getOwner();
            if (ime != null) {
                ime.finishInputViewInternal(finishingInput);
                lastInfo = null;
            }
            if (!hasHideMessage()) {
                scheduleHideSuggestions();
            }
        }

        public void onStartInputWithDelay(EditorInfo info, boolean restarting) {
            if (hasMessages(MSG_START_INPUT)) {
                startPending = true;
                return;
            }
            // A restart that arrives while restartPending is set turns into a resume for the next
            // input view start.
            if (restartPending && restarting) {
                restartPending = false;
                resumePending = true;
            }

            LatinIME ime = getOwner();
            if (ime != null) {
                dispatchPending(ime, info, restarting);
                ime.startInputInternal(info, restarting);
            }
        }

        public void onStartInputViewWithDelay(EditorInfo info, boolean restarting) {

            // If *is* the same EditorInfo, ignore this message
            if (hasMessages(MSG_START_INPUT) && EditorInfoUtils.isSame(info, lastInfo)) {
                clearPendingFlags();
                return;
            }

            // A resume queues the marker for 800 ms. Finish and start callbacks in that window are
            // deferred.
            if (resumePending) {
                resumePending = false;
                clearPendingFlags();
                sendMessageDelayed(obtainMessage(MSG_START_INPUT), 800);
            }

            LatinIME ime = getOwner();
            if (ime != null) {
                // Deferred callbacks run before this start, so an earlier finish cannot undo it.
                dispatchPending(ime, info, restarting);

                ime.startInputViewInternal(info, restarting);
                lastInfo = info;
            }

            // A new input view cancels the pending reset queued when the previous view finished.
            cancelHideMessage();
        }

        public void scheduleHideSuggestions() {
            sendMessageDelayed(obtainMessage(MSG_HIDE_SUGGESTIONS), HIDE_DELAY_MILLIS);
        }


        public void requestStateUpdate() {
            sendMessage(obtainMessage(MSG_REQUEST_STATE_UPDATE));
        }
        /**
         * Any load still queued is dropped, so only the newest request runs. arg1 is 1 for
         * restarting and arg2 carries the mode.
         */
        public void requestSuggestionLoad(boolean restarting, int mode) {
            removeMessages(MSG_UPDATE_SUGGESTION_STRIP);
            sendMessage(obtainMessage(MSG_UPDATE_SUGGESTION_STRIP,restarting ? 1 : 0, mode, null));
        }

        public void requestSubtypeChange(final InputMethodSubtype subtype) {
            obtainMessage(MSG_SET_SUBTYPE, subtype).sendToTarget();
        }


        /**
         * Repeated calls within shiftDelay collapse into a single refresh at the end.
         */
        public void scheduleShiftUpdate() {
            removeMessages(MSG_UPDATE_SHIFT_STATE);
            sendMessageDelayed(obtainMessage(MSG_UPDATE_SHIFT_STATE), shiftDelay);
        }

        private void dispatchPending(LatinIME ime, EditorInfo info, boolean restarting) {
            if (finishViewPending) {
                // A deferred finish view is replayed with finishingInput set to whether a finish
                // input is also pending.
                ime.finishInputViewInternal(finishPending);
            }
            if (finishPending) {
                ime.finishInputInternal();
            }
            if (startPending) {
                ime.startInputInternal(info, restarting);
            }
            clearPendingFlags();
        }

        private void clearPendingFlags() {
            startPending = finishPending = finishViewPending = false;
        }
    }

    protected void onSettingsReset() {
        // Runs from MSG_HIDE_SUGGESTIONS once the hide delay has passed.
        keyboardSwitcher.reset();
    }


    @Override
    public void onKeyReleased(int keyCode, int numRepeats, boolean doSwipe) {
        // The switcher sees the key-up before feedback is given; numRepeats is the repeat count
        // that handleKeyFeedback uses.
        keyboardSwitcher.onKeyUp(keyCode, doSwipe, getInputContext(), getShiftState());
        handleKeyFeedback(keyCode, numRepeats);
    }

    @Override
    public void onDeletePressed() {
        // Delete is sent as a key code only when the connection has an anchor; otherwise this
        // method changes nothing.
        final boolean userSelection = inputLogic.connection.hasAnchor();

        if (userSelection) {
            inputLogic.sendKeyCode(KeyEvent.KEYCODE_DEL);
        }
    }

    /**
     * Throws NoInputConnectionException when there is no connection or no extracted text; an empty
     * field returns an empty string.
     */
    public String getCurrentText() throws NoInputConnectionException {
        if(getCurrentInputConnection()==null){

            throw new NoInputConnectionException();
        }
        ExtractedText extracted = getCurrentInputConnection().getExtractedText(new ExtractedTextRequest(), 0);

        if(extracted==null||extracted.text==null){
            throw new NoInputConnectionException();
        }
        return extracted.text.toString();
    }

    @Override
    public void onKeyRepeat(int keyCode, boolean doSwipe) {
        keyboardSwitcher.onKeyRepeat(keyCode, doSwipe, getInputContext(), getShiftState());
    }

    @Override
    public void onTextInput(String rawText) {
        // Text goes to InputLogic as a text key; the resulting action is handled before the
        // switcher sees the event.
        final KeyInfo keyInfo = KeyInfo.ofText(rawText, KeyInfo.CODE_TEXT);
        final ActionEvent actionEvent = inputLogic.processText(settings.current(), keyInfo);

        handleActionEvent(actionEvent);

        keyboardSwitcher.onKeyEvent(keyInfo, getInputContext(), getShiftState());
    }

    @Override
    public void onCursorMove(int cursorMovement) {
        // While selecting, only the cursor end moves; the anchor stays, or collapses to the new
        // cursor if there is none. In RTL locales the direction is reversed. Otherwise one arrow
        // key press is sent per unit, e.g. -3 sends three left presses.
        if (inputLogic.connection.isSelecting()) {
            // Inverse the movement on RTL languages.
            if (TextUtils.getLayoutDirectionFromLocale(settings.current().locale) ==
                    View.LAYOUT_DIRECTION_RTL) {
                cursorMovement = -cursorMovement;
            }
            final int cursorPos = inputLogic.connection.getCursor() + cursorMovement;
            final int selectionAnchor;
            if (inputLogic.connection.hasAnchor()) {
                selectionAnchor = inputLogic.connection.getAnchor();
            } else {
                selectionAnchor = cursorPos;
            }
            inputLogic.connection.setSelection(selectionAnchor, cursorPos);

        } else {
            while (cursorMovement < 0) {
                inputLogic.sendKeyCode(KeyEvent.KEYCODE_DPAD_LEFT);
                cursorMovement++;
            }
            while (cursorMovement > 0) {
                inputLogic.sendKeyCode(KeyEvent.KEYCODE_DPAD_RIGHT);
                cursorMovement--;
            }
        }
    }

    @Override
    public void onCodeInput(int code, int x, int y, boolean isKeyRepeat) {
        final MainKeyboardView mainKeyboardView = keyboardSwitcher.getKeyboardView();
        // Raw touch coordinates are converted by the keyboard view, and shift is remapped by
        // fixKeyCode before the event is built.
        final int keyX = mainKeyboardView.getKeyX(x);
        final int keyY = mainKeyboardView.getKeyY(y);
        onEvent(createKeyEvent(fixKeyCode(code), keyX, keyY, isKeyRepeat));
    }

    public void onEvent(KeyInfo event) {
        // The input method switch is still passed on to the input logic.
        if (KeyInfo.CODE_SWITCH_INPUT_METHOD == event.keyCode) {
            controller.switchInputMethod(this);
        }
        handleActionEvent(inputLogic.processEvent(settings.current(), event));
        keyboardSwitcher.onKeyEvent(event, getInputContext(), getShiftState());
    }

    @Override
    public void onSelectionExtend(int cursorMovement) {
        // While selecting, the anchor moves by cursorMovement but never past the cursor. Otherwise
        // a negative movement sends that many deletes, e.g. -2 sends two, and a positive one does
        // nothing.
        if (inputLogic.connection.isSelecting()) {
            // There already is a selection: we just modify the side of this selection

            final int cursorPos = inputLogic.connection.getCursor();
            final int selectionAnchor = inputLogic.connection.getAnchor() +cursorMovement;

            // make sure we don't go over the cursor
            if (selectionAnchor>cursorPos)return;

            inputLogic.connection.setSelection(selectionAnchor, cursorPos);

        } else {
            while (cursorMovement < 0) {
                inputLogic.sendKeyCode(KeyEvent.KEYCODE_DEL);
                cursorMovement++;
            }
        }

    }

    @Override
    public void onRefreshRequest() {
        // Only the shift state is refreshed, from the current input context and shift mode.
        keyboardSwitcher.refreshShiftState(getInputContext(), getShiftState());
    }

    /**
     * At most one options dialog is shown at a time.
     */
    public void showInputOptions() {
        if (isOptionsDialogShowing()) {
            return;
        }

        showInputOptionsDialog();
    }

    @Override
    public boolean onLanguageKey(int direction) {
        // Returns false while the options dialog is open. Only direction 1 is handled: it shows
        // the system picker when the controller allows it, and returns true only in that case.
        if (isOptionsDialogShowing()) {
            return false;
        }

        switch (direction) {
            case 1:
                if(controller.canShowPicker(true)) {
                    controller.getInputMethodManager().showInputMethodPicker();
                    return true;
                } else {
                    return false;
                }
        }

        return false;

    }

    /**
     * Runs on the main thread: the spinner is hidden and the line progress is shown with the given
     * value.
     */
    public void showProgress(final int progress){
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                thinkProgress.setVisibility(View.GONE);

                lineProgress.setVisibility(View.VISIBLE);
                lineProgress.setProgress(progress);
                thinkProgress.invalidate();
                lineProgress.invalidate();

            }
        });
    }
    /**
     * Runs on the main thread and only while the panel is open. It reselects the current page's
     * segment and updates the counter, and closes the panel once no segments remain. The engine is
     * read when the post runs.
     */
    @SuppressLint("SetTextI18n")
    public void refreshSuggestions() {
        MainThread.post(new Runnable() {
            @Override
            public void run() {

                if(suggestionsShown){
                    showSuggestion(suggestionPager.getCurrentItem());
                    if(suggestionEngine.segmentCount() >0) {
                        counterText.setText((suggestionPager.getCurrentItem()+1)+"/"+suggestionPager.getAdapter().c());
                    } else {
                        counterText.setText("");
                    }
                    if(suggestionEngine.segmentCount() ==0){
                        hideSuggestionPanel();
                    }
                }

            }
        });
    }

    public void showSuggestionBadge() {
        // The engine is captured at call time; if it was null then, the posted run changes
        // nothing.
        final WebSocketSyncManager engine = suggestionEngine;
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if(engine !=null) {
                    thinkProgress.setVisibility(View.GONE);
                    lineProgress.setVisibility(View.GONE);
                    logoImage.setVisibility(View.VISIBLE);
                    badgeFrame.setVisibility(View.VISIBLE);
                    if (noInternetIcon.getVisibility() == View.VISIBLE) {
                        // The connection error's text goes with its icon; an account message stays.
                        messageText.setVisibility(View.GONE);
                        messageText.setText("");
                    }
                    noInternetIcon.setVisibility(View.GONE);
                    // The input view is made visible again once the engine reports in.
                    inputView.setVisibility(View.VISIBLE);
                    if (engine.segmentCount() > 0) {
                        countBadgeText.setVisibility(View.VISIBLE);
                        countBadgeText.setText(String.valueOf(engine.segmentCount()));
                    } else {
                        countBadgeText.setVisibility(View.GONE);
                        countBadgeText.setText("");
                    }
                }
            }
        });
    }

    /**
     * Requires an engine and bound views, since segment counts and views are used without checks.
     * It hides the keyboard and container with INVISIBLE, so their layout space stays. The counter
     * starts at 1 over the segment count.
     */
    @SuppressLint("SetTextI18n")
    public void showSuggestions() {
        suggestionsShown=true;
        suggestionLayout.setVisibility(View.VISIBLE);

        suggestionContainer.setVisibility(View.INVISIBLE);
        keyboardView.setVisibility(View.INVISIBLE);

        if(suggestionEngine.segmentCount() !=0) {
            counterText.setText("1"+"/"+suggestionEngine.segmentCount());
        } else {
            counterText.setText("");
        }
        String currentString;
        final InputConnection ic = getCurrentInputConnection();
        if(suggestionEngine.segmentCount() >0 && ic!=null){
            // The selection is saved before the first segment is selected, so closing the panel
            // can return to the user's selection.
            saveSelection();

            WordSegment suggestion = suggestionEngine.getSortedSegment(0);
            try {
                currentString = LatinIME.this.getCurrentText();
            }catch(NoInputConnectionException x){
                throw new RuntimeException("Error 643934 setSelectionByUnicodePosition,"+"NoInputConnectionException: "+ x.getMessage(),x);
            }

            setSelectionByUnicode(ic,currentString,suggestion.getStart(),suggestion.getEnd());
        }
        // The pager starts at the first item, and the listener is added after the first selection
        // is already made.
        suggestionPager.setCurrentItem(0);
        suggestionPager.e(pagerListener);
        closeButton.setOnClickListener(v -> onRefreshClick(v));


        // With no segments, any stored status message is shown with the pager and counter. With no
        // message, the write-first hints are shown instead.
        if(suggestionEngine.segmentCount() ==0){
            if(!suggestionMessage.isEmpty()){
                suggestionPager.setVisibility(View.VISIBLE);
                counterText.setVisibility(View.VISIBLE);
                writingText.setVisibility(View.GONE);
                suggestionText.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(suggestionMessage);

            }else{
                suggestionPager.setVisibility(View.GONE);
                counterText.setVisibility(View.GONE);
                messageText.setVisibility(View.GONE);
                messageText.setText("");
                writingText.setVisibility(View.VISIBLE);
                suggestionText.setVisibility(View.VISIBLE);
                writingText.setText(getResources().getString(R.string.start_writing));
                suggestionText.setText(getResources().getString(R.string.suggestion_appear));
            }
        }else {
            suggestionPager.setVisibility(View.VISIBLE);
            counterText.setVisibility(View.VISIBLE);
            writingText.setVisibility(View.GONE);
            suggestionText.setVisibility(View.GONE);
            if(suggestionAdapter !=null) {
                suggestionAdapter.h();
            }
        }
    }

    public void showLoading(){
        // The check reads inputState on the calling thread while the posted run sets it, so
        // several calls before the run each post the same change.
        if(inputState !=3){
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    lineProgress.setVisibility(View.GONE);
                    thinkProgress.setVisibility(View.VISIBLE);
                    thinkProgress.invalidate();
                    lineProgress.invalidate();
                    inputState =3;
                }
            });
        }
    }
    /**
     * Runs on the main thread: it clears the progress views and the message, sets the logo
     * resource and marks inputState 2.
     */
    public void showInactive() {

        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if(suggestionAdapter !=null) {
                    suggestionAdapter.h();
                }
                noInternetIcon.setVisibility(View.GONE);
                logoImage.setImageResource(R.drawable.ic_active_icon);
                lineProgress.setProgress(0);
                lineProgress.setVisibility(View.GONE);
                thinkProgress.setVisibility(View.GONE);
                thinkProgress.invalidate();
                lineProgress.invalidate();
                messageText.setVisibility(View.GONE);
                inputState =2;
            }
        });

    }

    /**
     * Called from the socket's thread: shows the connection error with the no-internet icon in place
     * of the spinner. Null (handleClose, which follows every failed connect) keeps what is shown;
     * showSuggestionBadge hides the icon and its text once connected.
     */
    public void setConnectionError(final String error) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (messageText == null || error == null) {
                    return;
                }
                thinkProgress.setVisibility(View.GONE);
                noInternetIcon.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(error);
            }
        });
    }

    /**
     * Skipped when views are not bound. A null message keeps the current text but still sets state
     * 1 and resets the badge and spinner.
     */
    public void showMessage(final String message) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if(countBadgeText !=null) {
                    inputState = 1;
                    logoImage.setImageResource(R.drawable.ic_inactive_icon);
                    if (message != null) {
                        messageText.setVisibility(View.VISIBLE);
                        messageText.setText(message);
                    }
                    countBadgeText.setText("");
                    countBadgeText.setVisibility(View.GONE);
                    thinkProgress.setVisibility(View.GONE);
                    thinkProgress.invalidate();
                }
            }
        });
    }

    /**
     * Acts only while the panel is visible, so calling it repeatedly is harmless. The listener is
     * removed before suggestionsShown is cleared. The selection is restored before the badge is
     * refreshed.
     */
    public void hideSuggestionPanel(){
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if(suggestionLayout.getVisibility()==View.VISIBLE) {
                    suggestionLayout.setVisibility(View.GONE);
                    suggestionContainer.setVisibility(View.VISIBLE);
                    keyboardView.setVisibility(View.VISIBLE);

                    suggestionPager.j(pagerListener);
                    suggestionsShown =false;

                    restoreSelection();
                    showSuggestionBadge();
                    }

            }
        });

    }

    /**
     * With the panel open, the adapter is refreshed; otherwise the badge shows the segment count,
     * or hides at 0. Hints show only with no segments. The message always clears, because this
     * runs for status 0.
     */
    public void updateSuggestionViews() {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if(suggestionEngine !=null) {
                    if (suggestionsShown ) {
                        if(suggestionAdapter !=null) {
                            suggestionAdapter.h();
                        }
                    } else {
                        if(countBadgeText !=null) {
                            if (suggestionEngine.segmentCount() > 0) {
                                countBadgeText.setVisibility(View.VISIBLE);
                                countBadgeText.setText(suggestionEngine.segmentCount() + "");
                            } else {
                                countBadgeText.setVisibility(View.GONE);
                                countBadgeText.setText("");
                            }
                        }
                    }
                    if (suggestionEngine.segmentCount() > 0) {
                        writingText.setVisibility(View.GONE);
                        suggestionText.setVisibility(View.GONE);
                    }else{
                        writingText.setVisibility(View.VISIBLE);
                        suggestionText.setVisibility(View.VISIBLE);

                    }
                    messageText.setText("");
                    messageText.setVisibility(View.GONE);

                }
            }
        });
    }

    @SuppressLint("SetTextI18n")
    public void initSuggestions() {
        // The badge is cleared at once, while the message view is hidden in a main-thread post.
        if(countBadgeText !=null) {
            countBadgeText.setText("");
            MainThread.post(new Runnable() {
                @Override
                public void run() {
                    if(messageText !=null) {
                        messageText.setVisibility(View.GONE);
                    }
                }
            });
            countBadgeText.setVisibility(View.GONE);
        }

        if (suggestionEngine == null) {
            // An engine is created only when none exists; releaseSuggestionEngine nulls it, so
            // each new input view gets a fresh one. Status 0 clears the stored message and
            // refreshes the views. Status 1 stores the message, logs out if it is the login
            // prompt, and shows it.
            suggestionEngine = new WebSocketSyncManager(new StatusListener() {
                @Override
                public void onStatusChanged(Integer status, String message) {
                    if(status==0){
                        suggestionMessage = "";
                        updateSuggestionViews();
                    }else if(status ==1){
                        suggestionMessage = message;
                        if(message.equals(getResources().getString(R.string.please_login_in))){
                            BaseApp.getInstance().getSession().logout();

                        }
                        showMessage(suggestionMessage);


                    }
                }
            }, LatinIME.this);
        }

        // A new adapter is built on every call, so its SuggestionListener holds the current input
        // connection. Connecting comes last, after the adapter exists.
        rebuildSuggestionAdapter();
        suggestionEngine.connectToEndpoint("createTorvodexObject");
    }

    /**
     * Without a pager the adapter is still kept in suggestionAdapter for later refreshes.
     */
    private void rebuildSuggestionAdapter() {
        InputConnection inputConnection = getCurrentInputConnection();
        SuggestionAdapter adapter = new SuggestionAdapter(suggestionEngine, new SuggestionListener(LatinIME.this, inputConnection));
        this.suggestionAdapter =adapter;
        if(suggestionPager !=null) {
            suggestionPager.setAdapter(adapter);
        }
    }

    /**
     * The engine is reset with the reason. Both this reference and the static instance are nulled,
     * even when no engine existed.
     */
    public void releaseSuggestionEngine(String reason){
        if(suggestionEngine!=null){
            suggestionEngine.reset(reason);
        }
        suggestionEngine =null;
        WebSocketSyncManager.instance=null;
    }

    @Override
    public void hideWindow() {
        // The keyboard is hidden and the options dialog closed and forgotten before the window
        // itself hides.
        keyboardSwitcher.hideKeyboard();
        if (isOptionsDialogShowing()) {
            optionsDialog.dismiss();
            optionsDialog = null;
        }
        super.hideWindow();
    }

    @Override
    public void setCandidatesView(View view) {
        // To ensure that CandidatesView is never set.
    }



    void openSettings() {
        // The IME hides and popups close before the settings activity starts in a new task.
        requestHideSelf(0);
        MainKeyboardView mainKeyboardView = keyboardSwitcher.getKeyboardView();
        if (mainKeyboardView != null) {
            mainKeyboardView.dismissPopups();
        }
        final Intent intent = new Intent();
        intent.setClass(LatinIME.this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    /**
     * In suggestion mode with the keyboard hidden, both insets equal the full view height, so the
     * view covers no app content. Otherwise the insets sit at the keyboard's top. E.g. view 1200
     * and keyboard 800 give 400, and a touch region from 400 to 1300, or from 0 when floating.
     */
    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (inputView == null) {
            return;
        }
        final View visibleKeyboardView = (View) keyboardSwitcher.getInputContainer().getParent();
        if (visibleKeyboardView == null) {
            return;
        }

        int notVisibleHeight;
        int visibleTopY = inputView.getHeight();

        if(isSuggestionMode() && !visibleKeyboardView.isShown()){
            notVisibleHeight = visibleTopY ;
            outInsets.contentTopInsets = notVisibleHeight;
            outInsets.visibleTopInsets = notVisibleHeight;
            CurrentSettings.applyInsets(outInsets);
            return;
        }

        notVisibleHeight = visibleTopY - visibleKeyboardView.getHeight();

        // Need to set expanded touchable region only if a keyboard view is being shown.
        if (visibleKeyboardView.isShown()) {
            int touchLeft = 0;
            int touchTop = keyboardSwitcher.isFloating()?0:notVisibleHeight;
            int touchRight = visibleKeyboardView.getWidth();
            int touchBottom = visibleTopY + 100; // Extend touchable region below the keyboard.
            outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
            outInsets.touchableRegion.set(touchLeft, touchTop, touchRight, touchBottom);
        }

        outInsets.contentTopInsets = notVisibleHeight;
        outInsets.visibleTopInsets = notVisibleHeight;
        CurrentSettings.applyInsets(outInsets);
    }

    void finishInputInternal() {
        // The platform finishes input first; keyboard popups close afterwards.
        super.onFinishInput();
        MainKeyboardView mainKeyboardView = keyboardSwitcher.getKeyboardView();
        if (mainKeyboardView != null) {
            mainKeyboardView.dismissPopups();
        }
    }

    void finishInputViewInternal(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
    }

    /**
     * When the editor provides a locale whose subtype differs from the current one, a subtype
     * change is queued on the handler instead of being applied at once.
     */
    void startInputInternal(EditorInfo editorInfo, boolean restarting) {
        super.onStartInput(editorInfo, restarting);
        Locale locale = LocaleUtils.fromEditorInfo(editorInfo);
        if (locale == null) {
            return;
        }
        InputMethodSubtype subtype = controller.findSubtype(locale);
        if (subtype != null && !subtype.equals(controller.getState().getSubtype())) {
            imeHandler.requestSubtypeChange(subtype);
        }
    }

    @Override
    public void updateFullscreenMode() {
        // The layout is recomputed after every fullscreen change so the heights match the new
        // mode.
        super.updateFullscreenMode();
        updateInputViewLayout();
    }

    /**
     * Calls the platform handler first, then returns on null editor info (logged) or a missing
     * keyboard view. A field counts as new unless this is a restart with the same input type.
     * Outside suggestion mode, a suggestion load (mode 5) is queued and the view shown only when
     * the connection's selection differs from the editor's initial one.
     */
    void startInputViewInternal(final EditorInfo editorInfo, final boolean restarting) {
        super.onStartInputView(editorInfo, restarting);

        controller.refreshSubtype();

        final KeyboardSwitcher keyboardSwitcher = this.keyboardSwitcher;
        keyboardSwitcher.setUiMode(getResources().getConfiguration().uiMode);

        final MainKeyboardView mainKeyboardView = keyboardSwitcher.getKeyboardView();
        final CurrentSettings currentSettings = settings.current();

        if (editorInfo == null) {
            Log.e(TAG, "Null EditorInfo in onStartInputView()");
            return;
        }

        Log.i(TAG, "Starting input. Cursor position = "
                + editorInfo.initialSelStart + "," + editorInfo.initialSelEnd);
        // Sanity check
        if ( mainKeyboardView == null ) {
            return;
        }

        final boolean isDifferentTextField = !restarting || !currentSettings.isSameInputType(editorInfo);
        boolean needsShowInputView = true;

        // This will set the fullscreen mode, which will try to update the input view using the
        // current soft input window size.
        updateFullscreenMode();

        if (!isSuggestionMode()) {
            inputLogic.onStartInput();
            if (!inputLogic.connection.isSelectionAt(editorInfo.initialSelStart,editorInfo.initialSelEnd)) {
                imeHandler.requestSuggestionLoad(isDifferentTextField, 5);
            } else {
                needsShowInputView = false;
            }
        } else {
            needsShowInputView = false;
        }
        // Settings reload for a new field or when the stored settings do not match the current
        // configuration.
        if (isDifferentTextField || !currentSettings.matchesConfiguration(getResources().getConfiguration())) {
            updateSettings();
        }
        // A new field gets popups closed and a full switcher restart; a restart in the same field
        // only resets and refreshes the keyboard.
        if (isDifferentTextField) {
            mainKeyboardView.dismissPopups();

            keyboardSwitcher.startInput(
                    editorInfo, settings.current(), getInputContext(), getShiftState());
            if (needsShowInputView) {
                keyboardSwitcher.showInputView();
            }
        } else if (restarting) {
            keyboardSwitcher.resetInput(
                            getInputContext(), getShiftState());
            keyboardSwitcher.refreshKeyboard(getInputContext(), getShiftState());

        }

    }

    /**
     * When pending, it records the current subtype and switches back to the previously stored one,
     * provided the controller supports it and it differs from the current one. In every other case
     * it asks the controller to show the input method.
     */
    static final class SubtypeSwitchHelper {
        private boolean pending;
        private InputMethodSubtype subtype;

        public void switchSubtype(IBinder binder, ImeController controller) {
            final InputMethodSubtype current = controller.getInputMethodManager().getCurrentInputMethodSubtype();

            final InputMethodSubtype previous = subtype;
            final boolean wasPending = pending;
            if (wasPending) {
                subtype = current;
                pending = false;
            }
            if (wasPending && controller.isSupported(previous) && !current.equals(previous)) {
                controller.setCurrentSubtype(binder, previous);
            } else {
                controller.setInputMethodVisible(binder,true);
            }
        }
    }

    /**
     * Message codes for ImeHandler; MSG_START_INPUT is only queued and checked, never handled.
     */
    static final int MSG_UPDATE_SHIFT_STATE = 0;
    static final int MSG_START_INPUT = 1;
    static final int MSG_REQUEST_STATE_UPDATE = 5;
    static final int MSG_UPDATE_SUGGESTION_STRIP = 7;
    static final int MSG_WAIT_FOR_DICTIONARY_LOAD = 8;
    static final int MSG_HIDE_SUGGESTIONS = 9;
    static final int MSG_SET_SUBTYPE = 11;
}
