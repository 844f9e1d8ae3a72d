/*
 * A popup fragment reused to show full pages: newInstance borrows the argument bundle that
 * CustomPopupFragment.newInstance builds. onResume reports the page name to the host, marks the
 * GOTO done, lets the superclass resume, and then, if the presenter asks, requests location with
 * messages from the arguments. The listener is held only between attach and detach.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;

import app.fragment.CustomPopupFragment;
import app.location.LocationManager2;
import app.ui2.TransitionTable;

/**
 * Shows the page named by the GOTO action's "target" in the page container, built the way
 * CustomPopupFragment builds a popup. Once on screen it tells the activity the page name, ends the
 * GOTO in progress and asks for location when the page needs it.
 */
public class PageFragment extends CustomPopupFragment {

    /**
     * Implemented by the activity that hosts the page.
     */
    public interface Listener {
        void setCurrentPage(String pageName);
    }

    private Listener listener;

    public static PageFragment newInstance(String jsonArguments) {
        PageFragment fragment = new PageFragment();
        fragment.setArguments(CustomPopupFragment.newInstance(jsonArguments).getArguments());
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener is allowed; the page name is then never
        // reported.
        if (context instanceof Listener) {
            this.listener = (Listener) context;
        }
    }

    @Override
    public void onResume() {
        if (this.listener != null) {
            this.listener.setCurrentPage(getLoadData().getStringOrEmpty("target"));
        }
        // The GOTO that showed this page is done, so the next one may start; super reports it.
        TransitionTable.companion.getTable().addTransition("GOTOINPROGRESS", "success");
        super.onResume();
        if (getPresenter() != null && getPresenter().locationRequired) {
            // A missing turned-off message falls back to a fixed English text, while the
            // already-granted message is passed on as it is, even when null.
            String settingsOff = getArguments().getString("locationSettingsTurnedOffMessage");
            LocationManager2.requestLocationPermissionWithRationale(this,
                    settingsOff != null ? settingsOff : "Please turn on your locations",
                    getArguments().getString("locationsAccessAlreadyGrantedMessage"));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
