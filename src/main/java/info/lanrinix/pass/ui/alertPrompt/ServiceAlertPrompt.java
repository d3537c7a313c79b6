/*
 * Prompt variant that, just before showing, attaches its dialog window to the window of a given
 * input view as an attached dialog and pads the content view left and right by the fab_margin
 * dimension. setView must be called before show, because the padding step reads getView.
 */
package info.lanrinix.pass.ui.alertPrompt;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import info.lanrinix.pass.R;

public class ServiceAlertPrompt extends AlertPrompt {

    protected final View fInputView;
    ServiceAlertPrompt(Context context, View inputView) {
        super(context);
        fInputView = inputView;
    }

    @Override
    protected void OnBeforeShow() {
        Window window = fDialog.getWindow();
        // With no window only the padding is applied.
        if (window != null) {
            // attach the dialog to the input view's window
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.token = fInputView.getWindowToken();
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(layoutParams);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }

        int padding = fContext.getResources().getDimensionPixelSize(R.dimen.fab_margin);
        // Top and bottom stay at zero; only the sides get the margin.
        getView().setPadding(padding, 0, padding, 0);
    }
}
