/*
 * Fluent wrapper around AlertDialog.Builder whose button callbacks receive the dialog together
 * with the content view given to setView. Setters only configure the builder; show creates the
 * dialog, runs the OnBeforeShow hook for subclasses, then shows it. setPositiveButtonEnabled and
 * close work on the created dialog, so they belong after show. The negative button and cancelling
 * by back or outside touch share one DismissListener and reach the same callback.
 */
package info.lanrinix.pass.ui.alertPrompt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertPrompt {

    public interface OnClickListener {
        void onClick(DialogInterface dialog, View v);
    }

    /**
     * Routes both negative clicks and cancellation to one listener with the current fView; with a
     * null listener both only let the dialog close.
     */
    private class DismissListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
    {
        private OnClickListener fListener;
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (fListener != null) {
                fListener.onClick(dialog, fView);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (fListener != null) {
                fListener.onClick(dialog, fView);
            }
        }

        void SetListener(OnClickListener listener) {
            fListener = listener;
        }

    }

    protected final Context fContext;
    protected final AlertDialog.Builder fAlertBuilder;
    protected AlertDialog fDialog;
    protected View fView = null;
    protected final DismissListener fOnDismiss;

    /**
     * Package-private, so outside code gets prompts through the generator classes.
     */
    AlertPrompt(Context context) {
        fContext = context;
        fAlertBuilder = new AlertDialog.Builder(fContext);
        fOnDismiss = new DismissListener();
    }

    public AlertPrompt setView(View view) {
        fView = view;
        fAlertBuilder.setView(fView);
        return this;
    }

    public View getView() {
        return fView;
    }

    public AlertPrompt setCancelable(boolean isCancelable) {
        fAlertBuilder.setCancelable(isCancelable);
        return this;
    }

    public AlertPrompt setPositiveButton(int id, OnClickListener onClick) {
        final AlertPrompt ap = this;
        // fView is read when the button is clicked, so a view set after this call still reaches
        // the listener.
        fAlertBuilder.setPositiveButton(id, (d, w) -> onClick.onClick(d, ap.fView));
        return this;
    }

    public AlertPrompt setNegativeButton(int id, OnClickListener onClick) {
        // Also registered as the cancel listener, so dismissing by back or outside touch calls the
        // same callback as the negative button.
        fOnDismiss.SetListener(onClick);
        fAlertBuilder.setNegativeButton(id, fOnDismiss);
        fAlertBuilder.setOnCancelListener(fOnDismiss);
        return this;
    }

    public AlertPrompt setTitle(int title) {
        fAlertBuilder.setTitle(title);
        return this;
    }

    public AlertPrompt setTitle(String title) {
        fAlertBuilder.setTitle(title);
        return this;
    }

    /**
     * Runs after create and before show, when fDialog and its window exist but are not yet
     * visible.
     */
    protected void OnBeforeShow() {}

    public AlertPrompt show() {
        fDialog = fAlertBuilder.create();
        OnBeforeShow();
        fDialog.show();
        return this;
    }

    /**
     * Does nothing when the prompt was never shown or is already closed.
     */
    public void close() {
        if (fDialog != null) {
            fDialog.dismiss();
            fDialog = null;
        }
    }

    public AlertPrompt setPositiveButtonEnabled(boolean enabled) {
        // fDialog is null before show, so this must be called after it.
        fDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
        return this;
    }
}
