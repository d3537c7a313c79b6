/*
 * Creates AlertPrompt instances, statically through StaticMake or through Generate, which
 * subclasses override to return other prompt types.
 */
package info.lanrinix.pass.ui.alertPrompt;

import android.content.Context;

public class AlertPromptGenerator {

    static public AlertPrompt StaticMake(Context context) {
        return new AlertPrompt(context);
    }

    public AlertPrompt Generate(Context context) {
        return new AlertPrompt(context);
    }

}
