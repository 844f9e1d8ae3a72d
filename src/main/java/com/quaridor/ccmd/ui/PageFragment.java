package com.quaridor.ccmd.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.action.ActionDispatcher;
import app.action2.CacheManager;
import app.action2.ContentCache;
import app.action2.JsonData;
import app.action2.VariableStore;
import app.location.LocationManager2;
import app.ui2.TransitionTable;


/**
 * Shows the page named by the action's "target" in the page container, the way
 * CustomPopupFragment shows a popup. The activity is told the page name once it is on screen.
 */
public class PageFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the page.
     */
    public interface Listener {
        void setCurrentPage(String pageName);
    }

    public JsonData loadData;
    PageComponent presenter;
    String targetName = "";
    private Listener listener;

    public PageComponent getPresenter() {
        return this.presenter;
    }

    public static PageFragment newInstance(String jsonArguments) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putString("pageActionData", jsonArguments);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            this.listener = (Listener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.loadData = new JsonData(getArguments().getString("pageActionData"));
        this.targetName = this.loadData.getStringOrEmpty("target");
        this.presenter = ContentCache.getInstance().getPage(this.targetName, this.loadData, (CcmdActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PercentLinearLayout layout = new PercentLinearLayout(getActivity(), null);
        layout.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(-1, -1));
        layout.setOrientation(1);
        if (this.presenter != null) {
            JsonData data = new JsonData();
            data.putBoolean("isFirstTimePageLoad", true);
            if (getArguments().containsKey("withPreviousState")) {
                data.putString("withPreviousState", getArguments().getString("withPreviousState"));
            }
            this.presenter.reloadWith(data);
            layout.addView(this.presenter.buildView((CcmdActivity) getActivity(), data));
        } else {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            ((CcmdActivity) getActivity()).loadContent();
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.listener != null) {
            this.listener.setCurrentPage(this.targetName);
        }
        // The GOTO that showed this page is done, so the next one may start.
        TransitionTable.companion.getTable().addTransition("GOTOINPROGRESS", "success");
        ActionDispatcher.updateActionStatus(this.loadData, "success");
        if (this.presenter != null && this.presenter.locationRequired) {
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
        if (this.presenter != null) {
            this.presenter.clearViewHolder();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        VariableStore.getInstance().addListener(this.presenter);
    }

    @Override
    public void onStop() {
        super.onStop();
        VariableStore.getInstance().reset();
        CacheManager.Companion.getInstance().evict("page");
        if (this.presenter != null) {
            this.presenter.invalidateView();
        }
    }
}
