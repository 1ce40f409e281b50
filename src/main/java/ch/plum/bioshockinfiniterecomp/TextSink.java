/*
 * A focusable view that reports itself as a text editor so that the soft keyboard attaches to it.
 * Its input connection turns committed characters, deletions, the editor action and raw key-down
 * events into Windows virtual-key codes, and press schedules timed down/up pairs for them on the
 * main looper. The shared next timestamp serializes keystrokes, so fast typing plays back one key
 * after another instead of overlapping. toggle shows or hides the keyboard for this view.
 */
package ch.plum.bioshockinfiniterecomp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Invisible text-editor view that the IME / hardware keyboard feeds typed
 * text into. Committed text and key events are translated into Windows
 * virtual-key presses and replayed through {@link Keys}.
 */
final class TextSink extends View {

    /** Receiver of the generated virtual-key down/up events. */
    interface Keys { void key(int vk, boolean down); }

    private final Handler h = new Handler(Looper.getMainLooper());
    private final Keys keys;
    // Keystrokes are scheduled back to back: each key is held HOLD_MS and the
    // next one starts GAP_MS after the previous one.
    private long next;
    static final long HOLD_MS = 40, GAP_MS = 80;

    TextSink(Context c, Keys keys) {
        super(c);
        this.keys = keys;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override public boolean onCheckIsTextEditor() { return true; }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo out) {
        // Asks for plain text without suggestions and for no fullscreen or extract UI, so the
        // keyboard doesn't cover the view with its own editor.
        out.inputType = android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        out.imeOptions = EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // fullEditor false means no editable buffer; these overrides forward the input as
        // keystrokes instead of storing text.
        return new BaseInputConnection(this, false) {
            @Override public boolean commitText(CharSequence t, int n) {
                for (int i = 0; i < t.length(); i++) type(t.charAt(i));
                return true;
            }
            @Override public boolean deleteSurroundingText(int before, int after) {
                // At least one backspace is sent even when before is 0. Example: before 3 sends
                // three VK_BACK taps.
                for (int i = 0, n = Math.max(1, before); i < n; i++) tap(8); // VK_BACK
                return true;
            }
            @Override public boolean performEditorAction(int action) {
                tap(13); return true; // VK_RETURN
            }
            @Override public boolean sendKeyEvent(KeyEvent ke) {
                // Only key-down events act. Key-up events are consumed without action because
                // press already schedules its own key-up.
                if (ke.getAction() != KeyEvent.ACTION_DOWN) return true;
                if (ke.getKeyCode() == KeyEvent.KEYCODE_DEL) tap(8);            // VK_BACK
                else if (ke.getKeyCode() == KeyEvent.KEYCODE_ENTER) tap(13);    // VK_RETURN
                else if (ke.getUnicodeChar() != 0) type((char) ke.getUnicodeChar());
                return true;
            }
        };
    }

    /**
     * postAtTime uses uptime milliseconds, so t must come from SystemClock.uptimeMillis, as in
     * press.
     */
    private void at(long t, int vk, boolean down) { h.postAtTime(() -> keys.key(vk, down), t); }

    private void press(int vk, boolean shift) {
        // Starts now, or at the slot reserved by the previous keystroke if that is later. Example:
        // three keys at uptime 1000 start at 1000, 1080 and 1160. Each goes down at t+5 and up at
        // t+45, and a held SHIFT is released at t+50.
        long t = Math.max(SystemClock.uptimeMillis(), next);
        if (shift) at(t, 16, true); // VK_SHIFT
        at(t + 5,         vk, true);
        at(t + 5 + HOLD_MS,  vk, false);
        if (shift) at(t + 10 + HOLD_MS, 16, false);
        // The 80 ms step is measured from the start, so the next key begins 30 ms after this one's
        // SHIFT release, or 35 ms after its key-up.
        next = t + GAP_MS;
    }

    private void tap(int vk) { press(vk, false); }

    // Maps a character to a virtual-key code; uppercase letters and '_' are
    // sent with SHIFT held.
    private void type(char c) {
        int vk = 0; boolean shift = false;
        // Lowercase letters map to the uppercase letter code without SHIFT. Example: 'c' gives 67.
        if (c >= 'a' && c <= 'z') vk = 'A' + (c - 'a');
        else if (c >= 'A' && c <= 'Z') { vk = c; shift = true; } // VK code == ASCII letter
        else if (c >= '0' && c <= '9') vk = c;                   // VK code == ASCII digit
        else if (c == ' ')  vk = 32;                             // VK_SPACE
        else if (c == '-')  vk = 189;                            // VK_OEM_MINUS
        else if (c == '_')  { vk = 189; shift = true; }
        else if (c == '.')  vk = 190;                            // VK_OEM_PERIOD
        // Characters other than letters, digits, space, '-', '_' and '.' produce no keystroke.
        if (vk == 0) return;     // unmapped character — dropped
        press(vk, shift);
    }

    // Show or hide the soft keyboard for this view.
    void toggle() {
        InputMethodManager imm =
                (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        // Hides the keyboard and drops focus only when this view both has focus and is the active
        // input target; otherwise it takes focus and forces the keyboard open.
        if (isFocused() && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            clearFocus();
        } else {
            requestFocus();
            imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        }
    }
}
