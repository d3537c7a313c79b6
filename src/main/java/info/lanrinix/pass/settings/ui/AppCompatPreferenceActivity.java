/*
 * Routes this preference screen's content and lifecycle through an AppCompatDelegate so it can
 * show the support action bar. Every setContentView overload and the create, post-create, resume,
 * stop, destroy and title callbacks forward to one delegate, made on first use and kept for the
 * activity's life.
 */
package info.lanrinix.pass.settings.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link PreferenceActivity} with the support action bar: its content and lifecycle go through
 * an {@link AppCompatDelegate}, which needs an AppCompat theme.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

	/**
	 * Stays null until getDelegate() first runs; read it only through that method.
	 */
	private AppCompatDelegate fDelegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory has to be installed before super.onCreate, so that views inflated from
		// then on go through the delegate.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Copies the new title to the support action bar as well as the platform title.
		getDelegate().setTitle(title);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	private AppCompatDelegate getDelegate() {
		if (fDelegate == null) {
			// The null callback means no AppCompatCallback is given to the delegate.
			fDelegate = AppCompatDelegate.create(this, null);
		}
		return fDelegate;
	}
}
