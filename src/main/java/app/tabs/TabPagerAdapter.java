/*
 * Supplies the pages of a tab pager: each position gets one TabPageFragment, created on demand,
 * cached in a map and wired to the host activity and screen. Pages build their content lazily,
 * since selectPage or a matching pendingPosition calls loadTab, which builds the page component
 * into the fragment's container. The page count comes from bindScreen, so setActivity and
 * bindScreen must run before the pager asks for pages. Animation requests run the ANIMATE load
 * actions of a built page and of all its nested children.
 */
package app.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.action2.JsonData;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.PageComponent;
import com.quaridor.ccmd.ui.TabsWidget;

import java.util.HashMap;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private TabsWidget screen;
    private CcmdActivity activity;
    private int count = 0;
    private int pendingPosition = -1;
    /**
     * Page fragments keyed by boxed position; getItem fills it, so an empty map means no page has
     * been requested yet.
     */
    HashMap fragments;

    public TabPagerAdapter(FragmentManager supportFragmentManager) {
        super(supportFragmentManager);
        fragments = new HashMap();
        fragments.clear();
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the cached fragment, so each position keeps one page instance and its loaded
        // content.
        if (fragments.containsKey(position)) {
            return (Fragment) fragments.get(position);
        }
        TabPageFragment frag = TabPageFragment.newInstance(position);
        frag.setActivity(activity);
        frag.setScreen(screen);
        fragments.put(position, frag);
        // A selection made before any page existed is applied here as the page is first created.
        if (position == pendingPosition) {
            frag.loadTab();
        }
        return frag;
    }

    public void updateTabText(String text, int index) {
        if (fragments != null && fragments.size() > 0) {
            TabPageFragment tpf = (TabPageFragment) fragments.get(index);
            if (tpf != null) {
                tpf.setTabTitle(text);
            }
        }
    }

    /**
     * Before any page exists the index is only stored for getItem; afterwards a page that has not
     * been created yet is ignored.
     */
    public void selectPage(int index) {
        if (fragments.size() == 0) {
            pendingPosition = index;
        } else {
            TabPageFragment tpf = (TabPageFragment) fragments.get(index);
            if (tpf != null) {
                tpf.loadTab();
            }
        }
    }

    public void setActivity(CcmdActivity activity) {
        this.activity = activity;
    }

    /**
     * A bound screen reads its page count from getValue2, which must parse as an int, e.g. "3"
     * gives three pages; otherwise there is one page per child.
     */
    public void bindScreen(TabsWidget screen) {
        this.screen = screen;
        if (screen.hasBinding()) {
            count = Integer.parseInt(this.screen.getValue2());
        } else {
            count = this.screen.getChildren().size();
        }
    }

    /**
     * Shares pendingPosition with selectPage, so an early request makes getItem load that page
     * rather than animate it.
     */
    public void animatePage(int index) {
        if (fragments.size() == 0) {
            pendingPosition = index;
        } else {
            TabPageFragment tpf = (TabPageFragment) fragments.get(index);
            if (tpf != null) {
                tpf.animate();
            }
        }
    }

    public static class TabPageFragment extends Fragment {
        private ViewGroup container;
        private TabsWidget screen = null;
        private CcmdActivity activity = null;
        private PageComponent tab;
        private int tabCount = -1;
        private boolean pendingLoad = false;

        public static TabPageFragment newInstance(int position) {
            TabPageFragment frag = new TabPageFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            frag.setArguments(args);
            return frag;
        }

        public void setTabTitle(String newTitle) {
            if (tab != null) {
                tab.onFailed(newTitle);
            }
        }

        /**
         * Builds content only once: a container that already has children is left as is, and a
         * fragment without a container or activity defers to onResume.
         */
        public void loadTab() {
            if (container == null || activity == null) {
                // not attached yet; loaded again in onResume
                this.pendingLoad = true;
                return;
            }
            if (container != null && container.getChildCount() > 0) {
                return;
            }
            if (tab != null) {
                tab.reloadWith(screen.viewData);
            }
            int position = getArguments().getInt("position", 0);
            // With no tabs a placeholder is added, but building continues below.
            if (tabCount <= 0) {
                TextView tabName = new TextView(getActivity());
                tabName.setText("No Tabs");
                container.addView(tabName);
            }

            // Path of this page under the screen, e.g. resolved path "items" and position 2 give
            // "items[2]".
            String tabPath = screen.getResolvedPath() + "[" + position + "]";
            screen.setFragment(this);
            if (screen.hasBinding()) {
                // Bound screens build a fresh component per page from the first element's original
                // JSON parameters, prefixed by this page's path; unbound ones reuse the screen's
                // child at the position.
                JsonData parsed = new JsonData(screen.getFirstElement().getOriginalParams().getJson().toString());
                tab = PageComponent.create(parsed, screen);
                tab.setPathPrefix(tabPath);
            } else {
                tab = (PageComponent) screen.getChildren().get(position);
                tab.setFragment(this);
            }
            if (tab != null) {
                View pageContent = tab.buildView(activity, screen.viewData);
                pageContent.setId(View.generateViewId());
                container.addView(pageContent);
                // viewData is cleared after use, so only the first page built receives it and
                // later pages get null.
                screen.viewData = null;
            }

        }

        public void setActivity(CcmdActivity activity) {
            this.activity = activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            this.container = new PercentLinearLayout2(getActivity(), null);
            this.container.setLayoutParams(new PercentLinearLayout2.PercentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return this.container;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Runs a load deferred while the container or activity was missing, then clears the
            // flag.
            if (pendingLoad) {
                loadTab();
                pendingLoad = false;
            }
        }

        public void setScreen(TabsWidget screen) {
            this.screen = screen;
            // Same count rule as bindScreen; a count of zero or less makes loadTab add the
            // placeholder.
            if (screen.hasBinding()) {
                tabCount = Integer.parseInt(this.screen.getValue2());
            } else {
                tabCount = this.screen.getChildren().size();
            }
        }

        /**
         * Executes the load actions whose cmd equals ANIMATE ignoring case, then recurses depth
         * first into container children.
         */
        public void runAnimations(PageComponent tab) {
            for (Object objFunctionMap : tab.getLoadActions()) {
                JsonData d2 = (JsonData) objFunctionMap;
                String func = d2.getStringOrEmpty("cmd");
                if (func.equalsIgnoreCase("ANIMATE")) {
                    ActionDispatcher dispatch = new ActionDispatcher(tab, d2, tab.getActivity(), null);
                    dispatch.execute(null);
                }
            }
            if (tab instanceof ContainerElement) {
                List<PageComponent> children = ((ContainerElement) tab).getChildren();
                for (PageComponent child : children) {
                    runAnimations(child);
                }
            }
        }

        public void animate() {
            // Nothing runs until loadTab has set the page component.
            if (tab != null) {
                runAnimations(tab);
            }
        }

    }
}
