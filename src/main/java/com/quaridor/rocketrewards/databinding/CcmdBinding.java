/*
 * Inflates the ccmd layout without a parent and looks up its six child views once, exposing them
 * as final fields. inflate is the only way to build it; getRoot returns the inflated FrameLayout
 * for the caller to attach.
 */
package com.quaridor.rocketrewards.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quaridor.rocketrewards.R;

/**
 * View binding of layout ccmd.xml: the page, popup and session popup containers and the loading
 * overlay with its two spinners.
 */
public final class CcmdBinding {
    private final FrameLayout rootView;
    public final FrameLayout pageContainer;
    public final FrameLayout popupContainer;
    public final FrameLayout sessionContainer;
    public final FrameLayout loadingView;
    public final ImageView spinnerTop;
    public final ImageView spinnerBottom;

    private CcmdBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // An id missing from the layout leaves its field null here rather than failing.
        this.pageContainer = rootView.findViewById(R.id.ccmd_page_root);
        this.popupContainer = rootView.findViewById(R.id.ccmd_custom_popup_root);
        this.sessionContainer = rootView.findViewById(R.id.ccmd_session_popup_root);
        this.loadingView = rootView.findViewById(R.id.loading_view);
        this.spinnerTop = rootView.findViewById(R.id.spinner_top);
        this.spinnerBottom = rootView.findViewById(R.id.spinner_bottom);
    }

    public static CcmdBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false the layout's own root is returned, which the
        // cast takes to be a FrameLayout; the root tag's layout params are not applied without a
        // parent.
        return new CcmdBinding((FrameLayout) inflater.inflate(R.layout.ccmd, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
