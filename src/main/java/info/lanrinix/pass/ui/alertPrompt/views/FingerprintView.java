/*
 * Inflates the fingerprint layout into this LinearLayout and keeps its icon view, so onAuthFailed
 * can switch the icon's background to the failure drawable.
 */
package info.lanrinix.pass.ui.alertPrompt.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import info.lanrinix.pass.R;

public class FingerprintView extends LinearLayout {

    private final AppCompatImageView image;

    public FingerprintView(Context c) {
        super(c);

        LayoutInflater inflater = LayoutInflater.from(c);
        // Inflating with a root attaches the layout and returns that root, which is this view.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fingerprint_picker, this);
        image = root.findViewById(R.id.fingerprint_icon);
    }

    public void onAuthFailed() {
        image.setBackgroundResource(R.drawable.ic_fingerprint_fail);
    }
}
