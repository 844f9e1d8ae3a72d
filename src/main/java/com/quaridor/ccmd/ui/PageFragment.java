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
import app.ui2.TransitionTable;

/**
 * Shows one page, named by the GOTO action's "target", as the activity's current page. Showing it
 * completes the GOTO and ends the navigation in progress.
 */
public class PageFragment extends Fragment {

    public interface Listener {
        void setCurrentPage(String page_name);
    }

    public JsonData loadData;
    PageComponent presenter;
    String targetName = "";
    private Listener listener;

    public static PageFragment newInstance(String jsonArguments) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putString("gotoActionData", jsonArguments);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.listener = (Listener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.loadData = new JsonData(getArguments().getString("gotoActionData"));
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
            this.listener.setCurrentPage(this.targetName);
        }
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        TransitionTable.companion.getTable().addTransition("GOTOINPROGRESS", "success");
        ActionDispatcher.updateActionStatus(this.loadData, "success");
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

    @Override
    public void onDetach() {
        super.onDetach();
        if (this.presenter != null) {
            this.presenter.clearViewHolder();
        }
    }
}
