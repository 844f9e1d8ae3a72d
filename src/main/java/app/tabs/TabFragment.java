/*
 * Hosts a tab screen: onCreateView stacks the host's tab header view above a PercentViewPager
 * backed by a TabPagerAdapter, and selectTab moves both the header and the pager to a tab given by
 * number or by name. setHost must run before onCreateView, because without a host the returned
 * layout stays empty and has no pager. A selection requested before the pager has an adapter is
 * kept in pendingTab and replayed in onResume. onCreateView defaults pendingTab to "0", so the
 * first tab is selected when the view is first shown.
 */
package app.tabs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.action2.VariableStore;

import com.quaridor.ccmd.data.tools.ContentUtils;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PageComponent;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.TabsWidget;

public class TabFragment extends Fragment {
    private PercentViewPager viewPager;
    private TabsWidget screen;
    private TabPagerAdapter adapter;
    private String pendingTab = "";

    /**
     * Numeric strings are taken as the index, e.g. "2" gives 2; anything else is looked up by name
     * through the host, and selectTab only moves the pager when the result is above -1.
     */
    public int parseTabIndex(String tab) {
        int position;
        if (ContentUtils.isNumber(tab)) {
            position = Integer.parseInt(tab);
        } else {
            position = screen.getTabIndex(tab);
        }
        return position;
    }

    /**
     * Returns early until the host has a view holder; otherwise it renames the page currently
     * showing in the pager and passes the same text to the header.
     */
    public void onTabSelected(String tab) {
        if (screen.getViewHolder() == null) {
            return;
        }
        if (adapter != null && viewPager != null) {
            adapter.updateTabText(tab, viewPager.getCurrentItem());
        }
        if (screen.getTabHeader() != null) {
            screen.getTabHeader().onFailed(tab);
        }
    }

    public void selectTab(String tab) {
        if (viewPager == null || viewPager.getAdapter() == null) {
            pendingTab = tab;
            return;
        }
        int position = parseTabIndex(tab);

        if (screen.hasBinding()) {
            // Publishes the index to the binding, e.g. binding "tabs" and index 1 give
            // "tabs[selected]:1".
            VariableStore.getInstance().parseCounter(screen.getBinding() + "[selected]:" + position);
        }

        if (screen.getTabHeader() != null) {
            screen.getTabHeader().onTabSelected(position);
        }

        if (position > -1 && viewPager != null) {
            viewPager.setCurrentItem(position);
        }

        // Caches the raw tab string, not the parsed index, under the root name and instance id.
        PageComponent.putCachedValue(screen.getRoot().getName(), screen.getInstanceId(), "tabPosition", tab);
        ((TabPagerAdapter) viewPager.getAdapter()).selectPage(position);
        pendingTab = "";
    }

    public void setHost(TabsWidget screen) {
        this.screen = screen;
    }

    public void animateTab(int position) {
        ((TabPagerAdapter) viewPager.getAdapter()).animatePage(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PercentLinearLayout view = new PercentLinearLayout(getActivity(), null);
        view.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setOrientation(LinearLayout.VERTICAL);
        TabsWidget host = screen;
        if (host != null) {
            if (host.getTabHeader() != null) {
                view.addView(host.getTabHeader().buildView((CcmdActivity) getActivity(), host.viewData));
            }
            viewPager = new PercentViewPager(getActivity());
            viewPager.setId(View.generateViewId());
            adapter = new TabPagerAdapter(getChildFragmentManager());
            adapter.setActivity((CcmdActivity) getActivity());
            adapter.bindScreen(screen);
            viewPager.setAdapter(adapter);
            viewPager.setOffscreenPageLimit(screen.getTabIndexMap().size());//load them all.
            viewPager.addOnPageChangeListener(new PageChangeListener(screen));
            // With auto scroll select on, paging on the pager is disabled, leaving selectTab to
            // change pages.
            if(screen.isAutoScrollSelect()){
                viewPager.setPagingEnabled(false);
            }
            view.addView(viewPager);
            if (TextUtils.isEmpty(pendingTab)) {
                pendingTab = "0";
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(pendingTab)) {
            selectTab(pendingTab);
        }
    }
}
