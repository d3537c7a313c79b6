/*
 * A checkbox row: a horizontal layout with an image showing the platform's on or off checkbox
 * drawable, followed by a text label. The constructor adds the row to the given parent, and a
 * click anywhere on the row toggles it. setChecked acts only when the state changes: it redraws
 * the icon, then notifies the listener given to the constructor.
 */
package info.lanrinix.pass.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

@SuppressLint("ViewConstructor")
public class Checkbox extends LinearLayout implements Checkable {
    protected boolean fChecked;

    final protected AppCompatImageView fCheckbox;
    final protected AppCompatTextView fTextView;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(Checkbox checkbox, boolean checked);
    }

    final protected OnCheckedChangeListener fCheckedChangeListener;

    public Checkbox(Context context, int textId, OnCheckedChangeListener checkedChangeListener, ViewGroup parent) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        fCheckbox = new AppCompatImageView(context);
        fTextView = new AppCompatTextView(context);

        addView(fCheckbox);
        addView(fTextView);
        fTextView.setText(textId);

        // The row attaches itself here, so callers must not add it to a parent again.
        parent.addView(this);

        setOnClickListener(view -> toggle());

        setChecked(false);
        // setChecked does nothing when the state is unchanged, so draw the initial icon here
        SetIcon();
        // Assigned last, so no callback can fire during construction; before this line the
        // listener field is still null.
        fCheckedChangeListener = checkedChangeListener;
    }

    private void SetIcon() {
        fCheckbox.setImageDrawable(
                getContext().getResources().getDrawable(fChecked ?
                        android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background));
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the current state again is a no-op, with no redraw and no callback.
        if (fChecked != checked) {
            fChecked = checked;
            SetIcon();
            // A null listener is allowed and just skips the notification.
            if (fCheckedChangeListener != null)
                fCheckedChangeListener.onCheckedChanged(this, isChecked());
        }
    }

    @Override
    public boolean isChecked() {
        return fChecked;
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
