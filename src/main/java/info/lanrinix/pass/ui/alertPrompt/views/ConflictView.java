/*
 * Lists named conflicts in a scrollable column, each with a radio pair to keep the local value or
 * take the other one, and reports the choices. The constructor builds one row per name, and
 * createListeners seeds fConflicts with an undecided ConflictState for each name. The radio
 * listeners update that state and call UpdateButtonState, which enables the dialog's positive
 * button only once every conflict has a choice. GetResult then splits the names into the two sets.
 */
package info.lanrinix.pass.ui.alertPrompt.views;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import info.lanrinix.pass.R;
import info.lanrinix.pass.ui.alertPrompt.AlertPrompt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ConflictView extends HorizontalScrollView {
    public class ConflictViewResult {
        public final Set<String> fUseMine;
        public final Set<String> fUseTheir;

        ConflictViewResult(Set<String> fUseMine, Set<String> fUseTheir) {
            this.fUseMine = fUseMine;
            this.fUseTheir = fUseTheir;
        }
    }

    /**
     * Holds one conflict's choice: UseMine and UseTheir keep at most one flag true, and both are
     * false until the user picks.
     */
    private class ConflictState {
        public boolean fUseTheir;
        public boolean fUseMine;

        public ConflictState() {
            fUseTheir = false;
            fUseMine = false;
        }

        void UseTheir() {
            fUseTheir = true;
            fUseMine = false;
        }

        void UseMine() {
            fUseTheir = false;
            fUseMine = true;
        }

        public boolean IsValid() { return fUseTheir || fUseMine; }
    }
    protected final HashMap<String, ConflictState> fConflicts = new HashMap<>();
    protected final AlertPrompt fDialog;

    public ConflictView(Context c, AlertPrompt dialog, Set<String> conflicts) {
        super(c);
        fDialog = dialog;
        // Layout creation:
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are in pixels.
        layout.setPadding(15, 0, 15, 0);
        addView(layout);

        // Conflicting data:
        for (String conflict: conflicts) {
            // Conflict name:
            TextView conflictView = new TextView(c);
            // The TextView created here is this package's AppCompatTextView subclass, since the
            // framework TextView is not imported.
            conflictView.setText(conflict);
            layout.addView(conflictView);

            LinearLayout choicesLayout = new LinearLayout(c);
            choicesLayout.setOrientation(LinearLayout.HORIZONTAL);
            RadioGroup radioGroup = new RadioGroup(c);
            radioGroup.setOrientation(LinearLayout.HORIZONTAL);
            RadioButton mine = new RadioButton(c);
            RadioButton theirs = new RadioButton(c);
            // Inside one RadioGroup, checking one button unchecks the other, so the listener of
            // the unchecked button sees checked false and does nothing.
            radioGroup.addView(mine);
            radioGroup.addView(theirs);
            mine.setText(R.string.useMine);
            theirs.setText(R.string.useTheir);

            createListeners(mine, theirs, conflict);

            choicesLayout.addView(radioGroup);
            layout.addView(choicesLayout);
        }
    }

    private void createListeners(RadioButton mine, RadioButton theirs, final String conflictName) {
        fConflicts.put(conflictName, new ConflictState());
        mine.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                fConflicts.get(conflictName).UseMine();
                UpdateButtonState();
            }
        });
        theirs.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (checked) {
                fConflicts.get(conflictName).UseTheir();
                UpdateButtonState();
            }
        });
    }

    public ConflictViewResult GetResult() {
        ConflictViewResult result = new ConflictViewResult(new HashSet<>(), new HashSet<>());
        for (Map.Entry<String, ConflictState> conflict: fConflicts.entrySet()) {
            // A name still undecided has both flags false and lands in neither set.
            if (conflict.getValue().fUseMine) {
                result.fUseMine.add(conflict.getKey());
            }
            if (conflict.getValue().fUseTheir) {
                result.fUseTheir.add(conflict.getKey());
            }
        }
        return result;
    }

    public boolean UpdateButtonState() {
        // With no conflicts the loop is empty and the button is enabled. The constructor does not
        // call this, so the button keeps its prior state until the first choice.
        for (ConflictState state: fConflicts.values()) {
            if (!state.IsValid()) {
                fDialog.setPositiveButtonEnabled(false);
                return false;
            }
        }
        fDialog.setPositiveButtonEnabled(true);
        return true;
    }
}
