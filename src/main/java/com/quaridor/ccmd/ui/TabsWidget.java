/*
 * Hosts tab pages inside a TabFragment placed in a vertical layout and keeps a map from tab key to
 * position. initTabs reads the tab names, may rebind to a filtered data-store list, creates the
 * optional header and rebuilds the key map. It runs at construction, on reload, and when a load
 * event finds no fragment yet. buildView captures the fragment manager before building so
 * createTabView can attach a fragment, then restores a cached tab position. Load and failure
 * callbacks run on the UI thread and either refresh this widget's page or pass the event on to its
 * children.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.action2.DataStore;
import app.action2.JsonData;
import app.tabs.TabFragment;
import app.tabs.TabHeader;
import com.quaridor.ccmd.data.tools.ContentUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A container component that hosts its tab pages in a TabFragment.
 */
public class TabsWidget extends ContainerElement {
	private HashMap tabIndexMap = new HashMap();
	private TabFragment pageHost;
	private FragmentManager fragmentManager = null;
	private ArrayList tabNameList = new ArrayList();
	private TabHeader tabHeader;
	public JsonData viewData = null;

	TabsWidget(JsonData params, PageComponent parent) {
		super(params, parent, 1);
		this.initTabs();
	}

	private HashMap buildTabIndexMap() {
		HashMap indexMap = new HashMap();
		int index = 0;
		// Key sources are tried in order: the static tab names, then the names read from each
		// bound list item, then child positions.
		if (this.tabNameList.size() > 0) {
			for (Iterator iterator = this.tabNameList.iterator(); iterator.hasNext(); ++index) {
				String tabName = (String) iterator.next();
				// Later duplicates overwrite earlier ones, so padded names ["", "A", "B", ""] map
				// to {"": 3, "A": 1, "B": 2}.
				indexMap.put(tabName, index);
			}
		} else if (this.getOriginalParams().hasKey("tabNamesBinding")) {
			// Removing the binding from tabNamesBinding leaves the per-item path; for binding
			// "list" and "list.name" the path is ".name".
			String namePath = this.getOriginalParams().getStringOrEmpty("tabNamesBinding").replace(this.getBinding(), "");
			List items = DataStore.getInstance().getList(this.getBinding());
			if (items.size() > 0) {
				for (Object item : items) {
					// Each bound item's name maps to its position in the list, and a repeated
					// name keeps its last position.
					indexMap.put(((JsonData) item).getPathString(namePath), index);
					++index;
				}
			}
		} else if (this.getChildren().size() > 0) {
			// child keys start at 1
			index = 1;
			// With three children this yields {"1": 1, "2": 2}.
			while (index < this.getChildren().size()) {
				indexMap.put("" + index, index);
				++index;
			}
		}

		return indexMap;
	}

	private View createTabView() {
		this.resolveValue();
		int tabCount = 0;
		// A bound widget takes the count from its resolved value, where a non-numeric string
		// throws NumberFormatException; an unbound one counts children and falls back to the tab
		// name list.
		if (this.hasBinding()) {
			if (!TextUtils.isEmpty(this.getValue2())) {
				tabCount = Integer.parseInt(this.getValue2());
			}
		} else {
			tabCount = this.getChildren().size();
			if (tabCount == 0) {
				tabCount = this.getTabCount();
			}
		}

		PercentLinearLayout layout;
		if (this.viewHolder == null) {
			layout = new PercentLinearLayout(this.getActivity(), (AttributeSet) null);
		} else {
			// An existing layout is reused, so a repeated call reconfigures the view already held
			// by viewHolder.
			layout = (PercentLinearLayout) this.viewHolder.getView();
		}

		layout.setOrientation(LinearLayout.VERTICAL);
		// A fresh id is assigned on every call, and the fragment below is placed into the view
		// with that id.
		layout.setId(View.generateViewId());
		// No fragment is attached with zero tabs, or before buildView has set fragmentManager.
		if (tabCount > 0 && this.fragmentManager != null) {
			if (!this.getActivity().isFinishing()) {
				FragmentTransaction transaction = this.fragmentManager.beginTransaction();
				this.pageHost = new TabFragment();
				this.pageHost.setHost(this);
				transaction.replace(layout.getId(), this.pageHost);
				// commitAllowingStateLoss lets the transaction commit even after the activity has
				// saved its state.
				transaction.commitAllowingStateLoss();
			}
		}

		layout.setGravity(this.verticalAlignment | this.horizontalAlignment);
		return layout;
	}

	private void initTabs() {
		JsonData params = this.getOriginalParams();
		String namesBinding = "";
		if (params.hasKey("tabNames")) {
			this.tabNameList = this.getOriginalParams().getStringList("tabNames");

			if (this.isAutoScrollSelect()) {
				// empty entries pad both ends of the tab list
				this.tabNameList.add(0, "");
				this.tabNameList.add(this.tabNameList.size(), "");
			}
		}

		if (this.getOriginalParams().hasKey("tabNamesBinding")) {
			namesBinding = this.getOriginalParams().getStringOrEmpty("tabNamesBinding");
		}

		// Filtering runs only when both static names and a names binding are set, and the
		// "_Filtered_" check stops an already filtered binding from being filtered again. The
		// prefix is rebound only when the data store reports the update succeeded.
		if (this.tabNameList.size() > 0 && !TextUtils.isEmpty(namesBinding) && !this.getBinding().contains("_Filtered_")) {
			String binding = this.getBinding();
			String filteredName = this.getRoot().getName();
			filteredName = filteredName + "_" + this.getName() + "_Filtered_";
			if (DataStore.getInstance().updateListItems(filteredName,
					binding, namesBinding, this.tabNameList)) {
				filteredName = this.getRoot().getName();
				this.rebindPrefix(filteredName + "_" + this.getName() + "_Filtered_");
			}
		}

		if (this.parameters.hasKey("tabHeader")) {
			this.tabHeader = new TabHeader(this.parameters.getObject("tabHeader"), this);
		}

		this.clearChildren();
		ArrayList children = new ArrayList();
		this.addChildren(this.applySortOrder(children));
		this.tabIndexMap = this.buildTabIndexMap();
	}

	@Override
	public View createCarouselView(JsonData data) {
		return null;
	}

	@Override
	public View createGroupView(JsonData data) {
		return this.createTabView();
	}

	@Override
	public View createDefaultView(JsonData data) {
		return this.createTabView();
	}

	@Override
	public View buildView(CcmdActivity activity, JsonData data) {
		this.viewData = data;
		// Fetched before super.buildView because createTabView attaches the fragment only while
		// fragmentManager is non-null.
		this.fragmentManager = this.getFragmentManager();
		View view = super.buildView(activity, data);
		if (this.getViewHolder() != null) {
			this.setFragment(this.pageHost);
		}

		String tabPosition = this.getRoot().getName();
		Integer instance = this.instanceId;
		// A tab position cached under this page and instance is reapplied once the view exists.
		tabPosition = PageComponent.getCachedString(tabPosition, instance, "tabPosition");
		if (!TextUtils.isEmpty(tabPosition)) {
			this.setSelectedTab(tabPosition);
		}

		return view;
	}

	@Override
	public void reloadWith(JsonData data) {
		super.reloadWith(data);
		this.clearViewHolder();
		this.initTabs();
	}

	@Override
	public void onLoaded(String bindingName) {
		if (this.getViewHolder() != null) {
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only a binding this widget is selected for refreshes its own page; any other
					// binding is forwarded to every child.
					if (TabsWidget.this.isSelectedFor(bindingName)) {
						JsonData pageParams = new JsonData();
						pageParams.putBoolean("isFirstTimePageLoad", true);
						if (TabsWidget.this.viewHolder != null) {
							TabsWidget.this.viewHolder.bindView(pageParams);
						}

						if (TabsWidget.this.pageHost != null) {
							TabsWidget.this.pageHost.onTabSelected(bindingName);
						} else {
							// With no fragment yet, the tabs are rebuilt and createTabView
							// reconfigures the layout already in viewHolder to attach one, so its
							// returned view is not needed.
							TabsWidget.this.initTabs();
							TabsWidget.this.createTabView();
						}
					} else {
						for (PageComponent child : (List<PageComponent>) TabsWidget.this.getChildren()) {
							child.onLoaded(bindingName);
						}
					}

				}
			});
		}
	}

	@Override
	public void onFailed(String bindingName) {
		if (this.getViewHolder() != null) {
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Same flow as onLoaded, except the match uses matchesBinding.
					if (TabsWidget.this.matchesBinding(bindingName)) {
						JsonData pageParams = new JsonData();
						pageParams.putBoolean("isFirstTimePageLoad", true);
						if (TabsWidget.this.viewHolder != null) {
							TabsWidget.this.viewHolder.bindView(pageParams);
						}

						if (TabsWidget.this.pageHost != null) {
							TabsWidget.this.pageHost.onTabSelected(bindingName);
						} else {
							TabsWidget.this.initTabs();
							TabsWidget.this.createTabView();
						}
					} else {
						for (PageComponent child : (List<PageComponent>) TabsWidget.this.getChildren()) {
							child.onFailed(bindingName);
						}
					}

				}
			});
		}
	}

	@Override
	public void clearViewHolder() {
		this.tabHeader = null;
		// Removal is skipped when no fragment was created or the activity is finishing.
		if (this.pageHost != null && !this.getActivity().isFinishing()) {
			FragmentTransaction transaction = this.fragmentManager.beginTransaction();
			transaction.remove(this.pageHost);
			transaction.commitAllowingStateLoss();
		}
		super.clearViewHolder();
	}

	public TabHeader getTabHeader() {
		return this.tabHeader;
	}

	/**
	 * Returns the tab index mapped to the given key, or -1 if there is none.
	 */
	public int getTabIndex(String key) {
		// Keys are compared exactly.
		return this.tabIndexMap.size() > 0 && this.tabIndexMap.containsKey(key) ? (Integer) this.tabIndexMap.get(key) : -1;
	}

	public HashMap getTabIndexMap() {
		return this.tabIndexMap;
	}

	public int getTabCount() {
		return this.tabNameList.size();
	}

	public boolean isAutoScrollSelect() {
		// Only a case-insensitive "true" enables it; a missing value or any other value returns
		// false.
		return !TextUtils.isEmpty(this.getOriginalParams().getPathString("tabHeader.autoScrollSelect")) && this.getOriginalParams().getPathString("tabHeader.autoScrollSelect").equalsIgnoreCase("true");
	}

	public void setSelectedTab(String tab) {
		// Placeholders in the tab key are resolved against the original params; without a fragment
		// the call does nothing.
		tab = ContentUtils.resolveWithData(tab, this.getOriginalParams());
		if (this.pageHost != null) {
			this.pageHost.selectTab(tab);
		}

	}

	public void selectPage(int position) {
		if (this.pageHost != null) {
			this.pageHost.animateTab(position);
		}

	}
}
