/*
 * Shows an on-screen keyboard built from XML layouts and turns key presses into characters or
 * backspace calls on an OnKeyListener. onKey dispatches on the pressed code: the numbers key
 * switches between the letter layout and a numeric page, and the shift key either toggles letter
 * case or, on the numeric side, flips between the numeric page and a shifted symbol page. Every
 * other code becomes a character. The numeric and symbol keyboards are built lazily through
 * SetActiveLayout and cached in their fields. SetListener must be called before any key arrives,
 * since onKey calls the listener directly.
 */
package info.lanrinix.pass.ui.alertPrompt.integratedKeyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.Xml;

import info.lanrinix.pass.R;

import java.util.Locale;

public class KeyboardWidget extends KeyboardView implements KeyboardView.OnKeyboardActionListener {
    public interface OnKeyListener {
        void OnKeyReceived(CharSequence key);
        void OnBackspace();
    }

    private final Context fContext;
    private final Keyboard fKeyboard;
    private Keyboard fNumberKeyboard;
    private Keyboard fSymbolsKeyboard;
    /**
     * True while the letter layout is showing; on the numeric side the view's shifted flag instead
     * tells which of the two pages is visible.
     */
    private boolean fIsDisplayingLetters;
    private OnKeyListener fListener;

    public KeyboardWidget(Context c) {
        super(c, Xml.asAttributeSet(c.getResources().getXml(R.xml.keyboard_attributes)));
        fContext = c;
        fKeyboard = new Keyboard(c, R.xml.qwerty_keyboard);
        setKeyboard(fKeyboard);
        setOnKeyboardActionListener(this);
        setPreviewEnabled(false);
        fIsDisplayingLetters = true;
    }

    public KeyboardWidget SetListener(OnKeyListener listener) {
        fListener = listener;
        return this;
    }

    // Do not mess with uninstantiated keyboards.
    // They are created the first time the user wants to see them.
    private Keyboard SetActiveLayout(Keyboard k, int layout) {
        // Returns the keyboard it shows so the caller can store it, and passing that stored value
        // back next time reuses the cached instance.
        if(k == null) {
            k = new Keyboard(fContext, layout);
        }
        setKeyboard(k);

        return k;
    }

    @Override
    public void onKey(int pressed, int[] keyCodes) {
        if (pressed == fContext.getResources().getInteger(R.integer.id_keyboard_numbers)) {
            if (fIsDisplayingLetters) {
                fNumberKeyboard = SetActiveLayout(fNumberKeyboard, R.xml.qwerty_symbols);
            }
            else
                setKeyboard(fKeyboard);
            fIsDisplayingLetters = !fIsDisplayingLetters;
            // Shift is cleared on every switch, so returning to letters starts lowercase and
            // entering the numeric side starts on the unshifted page.
            setShifted(false);
        }
        else if (pressed == fContext.getResources().getInteger(R.integer.id_keyboard_shift)) {
            if (!fIsDisplayingLetters) {
                if (isShifted()) {
                    setKeyboard(fNumberKeyboard);
                    setShifted(false);
                }
                else {
                    fSymbolsKeyboard = SetActiveLayout(fSymbolsKeyboard, R.xml.qwerty_symbol_shift);
                    setShifted(true);
                }
            }
            else {
                // Letter shift is a plain toggle; typing a character does not clear it.
                setShifted(!isShifted());
            }
        }
        else if (pressed == fContext.getResources().getInteger(R.integer.id_keyboard_delete)) {
            fListener.OnBackspace();
        }
        else {
            String toPrint = new String(Character.toChars(pressed));
            if (isShifted() && fIsDisplayingLetters) {
                toPrint = toPrint.toUpperCase(Locale.getDefault());
            }
            if (toPrint.length() > 0) {
                fListener.OnKeyReceived(toPrint);
            }
        }
    }

    @Override
    public void onPress(int primaryCode) {}

    @Override
    public void onRelease(int primaryCode) {}

    @Override
    public void onText(CharSequence text) {}

    @Override
    public void swipeDown() {}

    @Override
    public void swipeLeft() {}

    @Override
    public void swipeRight() {}

    @Override
    public void swipeUp() {}
}
