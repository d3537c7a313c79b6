/*
 * Creates a vertical settings panel for the password generator with a difficulty spinner, four
 * Checkbox controls and a length picker. It serves as the PasswordGeneratorParams itself, reading
 * the live control values each time a getter is called. Picking a spinner position applies a
 * preset to the controls, and changing a control by hand moves the spinner to position 4. One
 * shared listener with a lock flag keeps these two paths from triggering each other.
 */
package info.lanrinix.pass.generator.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import info.lanrinix.pass.R;
import info.lanrinix.pass.generator.PasswordGenerator;
import info.lanrinix.pass.ui.widget.Checkbox;

public class PasswordGeneratorWizard extends LinearLayout implements PasswordGenerator.PasswordGeneratorParams {

    /**
     * These are spinner positions handled by SelectPreset; position 4, which ChangeListener
     * selects, matches none of them.
     */
    public final static int PRESET_NUM = 0;
    final public static int PRESET_WEAK = 1;
    final public static int PRESET_AVG = 2;
    final public static int PRESET_STRONG = 3;

    public final Checkbox fNum, fAlpha, fCapitalize, fSpecial;
    public final AppCompatSpinner fDifficulty;
    public final NumberPicker fLength;
    /**
     * Field initializers run before the constructor body, so this listener exists, still locked,
     * before the controls that receive it are built.
     */
    protected final ChangeListener fChangeListener = new ChangeListener();

    @Override
    public boolean hasNumbers() {
        return fNum.isChecked();
    }

    @Override
    public boolean hasLetters() {
        return fAlpha.isChecked();
    }

    @Override
    public boolean hasCapitalize() {
        return fCapitalize.isChecked();
    }

    @Override
    public boolean hasSpecialChar() {
        return fSpecial.isChecked();
    }

    @Override
    public int length() {
        return fLength.getValue();
    }

    public PasswordGeneratorWizard(Context context) {
        super(context);
        final LinearLayout optionsContainer = new LinearLayout(context);

        // Add difficulty spinner
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, context.getResources().getStringArray(R.array.fDifficulty));
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.fDifficulty = new AppCompatSpinner(context);
        this.fDifficulty.setAdapter(arrayAdapter);
        // Spinner selection is the only caller of SelectPreset here, so presets are applied only
        // through the spinner.
        this.fDifficulty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SelectPreset(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final TextView difficultyLabel = new TextView(context);
        difficultyLabel.setText(R.string.generate_difficulty);

        optionsContainer.setOrientation(HORIZONTAL);
        optionsContainer.addView(difficultyLabel);
        optionsContainer.addView(this.fDifficulty);

        addView(optionsContainer);


        // Add checkboxes
        this.fNum = new Checkbox(context, R.string.generate_number, fChangeListener, this);
        // fChangeListener is handed to every checkbox, so toggles share the same lock as the
        // length picker.
        this.fAlpha = new Checkbox(context, R.string.generate_alpha, fChangeListener, this);
        this.fCapitalize = new Checkbox(context, R.string.generate_capitalize, fChangeListener, this);
        this.fSpecial = new Checkbox(context, R.string.generate_special, fChangeListener, this);

        this.fLength = new NumberPicker(context);
        // The range 4 to 21 covers every preset length (4, 8 and 12).
        this.fLength.setMinValue(4);
        this.fLength.setMaxValue(21);
        this.fLength.setOnValueChangedListener(fChangeListener);
        addView(this.fLength);

        setOrientation(VERTICAL);

        // The preset is applied through the item-selected listener, not called directly.
        fDifficulty.setSelection(PRESET_AVG, false);
        // Hand edits made after construction now move the spinner; SelectPreset also leaves the
        // listener unlocked when it finishes.
        fChangeListener.setLocked(false);
    }

    /**
     * Locks the listener while the controls are set; otherwise each setChecked or setValue would
     * move the spinner to position 4 and cancel the preset.
     */
    protected void SelectPreset(int preset) {
        fChangeListener.setLocked(true);
        // There is no default case, so position 4 or any other unknown value leaves every control
        // as it is but still unlocks.
        switch (preset) {
            case PRESET_NUM:
                fAlpha.setChecked(false);
                fCapitalize.setChecked(false);
                fNum.setChecked(true);
                fSpecial.setChecked(false);
                fLength.setValue(4);
                break;
            case PRESET_WEAK:
                fAlpha.setChecked(true);
                fCapitalize.setChecked(false);
                fNum.setChecked(true);
                fSpecial.setChecked(false);
                fLength.setValue(8);
                break;
            case PRESET_AVG:
                fAlpha.setChecked(true);
                fCapitalize.setChecked(true);
                fNum.setChecked(true);
                fSpecial.setChecked(true);
                fLength.setValue(8);
                break;
            case PRESET_STRONG:
                fAlpha.setChecked(true);
                fCapitalize.setChecked(true);
                fNum.setChecked(true);
                fSpecial.setChecked(true);
                fLength.setValue(12);
                break;
        }
        fChangeListener.setLocked(false);
    }

    /**
     * Any checkbox toggle or length change made while unlocked selects spinner position 4. That
     * shows the settings no longer match a preset.
     */
    private class ChangeListener implements Checkbox.OnCheckedChangeListener, NumberPicker.OnValueChangeListener {
        private boolean locked;

        private ChangeListener() {
            // Starting locked means changes made while the wizard is being built do not touch the
            // spinner.
            locked = true;
        }

        @Override
        public void onCheckedChanged(Checkbox checkbox, boolean isChecked) {
            if (!locked) {
                // The new selection re-enters SelectPreset(4), which has no case for it, so no
                // control changes and no loop follows.
                PasswordGeneratorWizard.this.fDifficulty.setSelection(4, true);
            }
        }

        @Override
        public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
            if (!locked) {
                PasswordGeneratorWizard.this.fDifficulty.setSelection(4, true);
            }
        }

        void setLocked(boolean locked) {
            this.locked = locked;
        }
    }
}
