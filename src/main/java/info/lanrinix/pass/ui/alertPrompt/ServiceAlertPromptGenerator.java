/*
 * Generator whose Generate returns prompts bound to the view given at construction, so code
 * calling Generate gets dialogs attached to that view's window.
 */
package info.lanrinix.pass.ui.alertPrompt;

import android.content.Context;
import android.view.View;

public class ServiceAlertPromptGenerator extends AlertPromptGenerator {

    private final View fInputView;
    public ServiceAlertPromptGenerator(View v) {
        fInputView = v;
    }

    @Override
    public AlertPrompt Generate(Context context) {
        return new ServiceAlertPrompt(context, fInputView);
    }

}
