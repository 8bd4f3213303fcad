/*
 * Gives each screen one vertical LinearLayout as its content view, plus helpers that add labels to
 * it and make or remove WebViews. createScreen must run before label or any use of column, because
 * column is null until then.
 */
package com.alroro.questiondesk;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The base of the app's screens: one vertical column as the content view, with small helpers for
 * the views the screens put in it.
 */
public class Screen extends Activity {
    protected LinearLayout column;

    protected void createScreen() {
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        setContentView(column);
    }

    protected void label(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        column.addView(label);
    }

    /** A new WebView with JavaScript on, which the desk page and the back script need. */
    protected WebView browser() {
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        return view;
    }

    /** Takes the view out of its parent and destroys it. A null does nothing. */
    protected void discard(WebView view) {
        if (view == null) return;
        // The view is detached from its parent before destroy, so a destroyed view isn't left in a
        // layout.
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        view.destroy();
    }
}
