/*
 * Shows a page component, looked up from JSON arguments, inside a fragment. newInstance stores the
 * JSON under a bundle key; onCreate parses it, reads "target" and fetches the page from
 * ContentCache; onCreateView wraps the page's view in a full-size vertical layout, or removes the
 * fragment and reloads the activity content when no page was found. onStart registers the page
 * with VariableStore, onStop resets that store, evicts the "page" cache entry and invalidates the
 * view, and onResume reports "success" for the action data.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.action.ActionDispatcher;
import app.action2.CacheManager;
import app.action2.ContentCache;
import app.action2.JsonData;
import app.action2.VariableStore;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.PageComponent;

public class CustomPopupFragment extends Fragment {
    public JsonData loadData;
    PageComponent presenter;
    String targetName = "";

    public PageComponent getPresenter() {
        return this.presenter;
    }

    public JsonData getLoadData() {
        return this.loadData;
    }

    public static CustomPopupFragment newInstance(String jsonArguments) {
        CustomPopupFragment fragment = new CustomPopupFragment();
        Bundle args = new Bundle();
        args.putString("showCustomPopupActionData", jsonArguments);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionDispatcher.updateActionStatus(this.loadData, "success");
    }

    public void setPresenter(PageComponent presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This expects the arguments set by newInstance; without them getArguments returns null
        // and this call throws.
        this.loadData = new JsonData(getArguments().getString("showCustomPopupActionData"));
        this.targetName = this.loadData.getStringOrEmpty("target");
        // The host activity must be a CcmdActivity for this cast, and presenter stays null when
        // the cache has no page for the target.
        this.presenter = ContentCache.getInstance().getPage(this.targetName, this.loadData, (CcmdActivity)getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PercentLinearLayout layout = new PercentLinearLayout(getActivity(), null);
        PercentLinearLayout.PercentLayoutParams params;
        if(Integer.parseInt("0") != 0) {
            params = null;
        } else {
            // -1 for both width and height is MATCH_PARENT, so the popup layout fills its
            // container.
            params = new PercentLinearLayout.PercentLayoutParams(-1, -1);
        }
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (this.presenter != null) {
            JsonData data = new JsonData();
            if (Integer.parseInt("0") == 0) {
                // This flag is set on every view creation, including recreations after the
                // fragment was stopped.
                data.putBoolean("isFirstTimePageLoad", true);
            }

            // A previous state is passed to the page only when that argument key is present.
            if(getArguments().containsKey("withPreviousState")) {
                data.putString("withPreviousState", getArguments().getString("withPreviousState"));
            }

            // The page is reloaded with the same data it then builds its view from.
            this.presenter.reloadWith(data);
            layout.addView(this.presenter.buildView((CcmdActivity)getActivity(), data));
        } else {
            // The fragment removes itself, but still returns the empty layout to the framework.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            ((CcmdActivity)getActivity()).loadContent();
        }
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        PageComponent pageComponent = this.presenter;
        if (pageComponent != null) {
            // The page's view holder is released when the fragment leaves the activity; the
            // presenter itself is kept.
            pageComponent.clearViewHolder();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        VariableStore.getInstance().addListener(this.presenter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The shared variable store is reset before the cached page is evicted, so the next page
        // starts from cleared state.
        VariableStore.getInstance().reset();
        CacheManager.Companion.getInstance().evict("page");

        if (this.presenter != null) {
            this.presenter.invalidateView();
        }
    }
}
