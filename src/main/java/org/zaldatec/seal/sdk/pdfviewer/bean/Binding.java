/*
 * Static binding adapters that route a view's clicks to an OnViewClickListener and set its enabled
 * state.
 */
package org.zaldatec.seal.sdk.pdfviewer.bean;

import android.view.View;

import app.sdk.core.base.widget.listener.OnViewClickListener;

/** Binding adapters of the signing screen's layout. */
public class Binding {

    public static void setOnClickListener(View view, OnViewClickListener listener) {
        // A null listener clears the click handler; otherwise each click calls onClick with the
        // view and a null second argument.
        view.setOnClickListener(listener == null ? null : v -> listener.onClick(v, null));
    }

    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
    }
}
