/*
 * Drives a RecyclerView whose rows all repeat one template page element, with the row count read
 * from a data store under the list's bound path. Construction puts any enclosing row indexes into
 * the page's binding and stores the row index under the binding's last segment. Binding a row
 * writes that index again, resolves the path, tags the row and points the page element at it.
 * Container rows get a fresh adapter on each nested bound list, so lists nest to any depth.
 * refreshAdapters walks a view tree and reloads the count of every list it finds.
 */
package app.pagelist;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.action.ViewHelper;
import app.action2.DataStore;
import app.action2.JsonData;
import app.action2.VariableStore;
import app.ui.VerticalContainer;
import app.ui.HorizontalContainer;

import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.PageComponent;
import com.quaridor.ccmd.ui.ScrollPageView;
import com.quaridor.rocketrewards.R;

public class ElementAdapter extends RecyclerView.Adapter {
    private JsonData viewContext;
    private ListPageView form;

    /**
     * Row count cached by reloadItemCount; it keeps its old value when the stored count is not a
     * number.
     */
    private int itemCount;

    /**
     * Page binding with the enclosing list's indexes put back in, e.g. binding "orders.items"
     * under path "orders[2]" gives "orders[2].items".
     */
    private String resolvedPath;
    private String indexedPath;
    /**
     * Last dot-separated segment of the binding ("items" in that example, or the whole binding if
     * it has no dot); this is the VariableStore key that holds the current row index.
     */
    private String fieldName;

    public ElementAdapter(JsonData context, String path, ListPageView f) {
        viewContext = context;
        form = f;
        indexedPath = path;
        // Indexes are stripped from the path so the bare prefix can be found in the binding and
        // swapped for the indexed path; if the prefix is not in the binding, the binding is kept
        // as is.
        resolvedPath = form.getBinding().replace(path.replaceAll("\\[[0-9]*\\]", ""), indexedPath);
        fieldName = form.getBinding().substring(form.getBinding().lastIndexOf(".") + 1);
        // The index starts at 0 before reloadItemCount resolves the count path.
        VariableStore.getInstance().setValue(fieldName, 0);
        reloadItemCount();
    }

    /**
     * Descends one row's element tree; at each bound list container it stops and installs a child
     * adapter scoped to this row's path, so nested lists read their own row's data.
     */
    private void attachNestedAdapters(View view, PageComponent element, String path) {
        if (((element instanceof VerticalContainer) || (element instanceof HorizontalContainer) || (element instanceof ScrollPageView))
                && !TextUtils.isEmpty(element.getBinding())) {
            // The row's RecyclerView is found by a tag equal to the element name, and nothing is
            // attached if none matches; the element must also be a ListPageView for the cast
            // below.
            RecyclerView recyclerView = (RecyclerView) view.findViewWithTag(element.getName());
            if (recyclerView != null) {
                ListPageView page = (ListPageView) element;
                recyclerView.setAdapter(new ElementAdapter(viewContext, path, page));
            }
        } else if (element instanceof ContainerElement) {
            ContainerElement container = (ContainerElement) element;
            for (int i = 0; i < container.getChildren().size(); i++) {
                PageComponent nextElement = (PageComponent) container.getChildren().get(i);
                attachNestedAdapters(view, nextElement, path);
            }
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseHolder) holder, position);
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = Integer.parseInt("0") != 0
                ? null
                : form.createLinearLayout(parent.getContext());
        BaseHolder holder = new BaseHolder(view);
        PageComponent element = form.getFirstElement();
        if (element != null) {
            if (ViewHelper.hasInputContent(element)) {
                ContainerElement container = (ContainerElement) element;
                if (Integer.parseInt("0") == 0) {
                    View v = container.buildView(form.getActivity(), viewContext);
                    view.addView(v);
                }
                return new ContainerHolder(view, element);
            }
            View v = element.buildView(form.getActivity(), viewContext);
            view.addView(v);
            return new LeafHolder(view);
        }

        return holder;
    }

    static class BaseHolder extends RecyclerView.ViewHolder {

        public BaseHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ContainerHolder extends BaseHolder {
        ViewGroup container;
        PageComponent element;

        public ContainerHolder(ViewGroup itemView, PageComponent element) {
            super(itemView);
            this.container = itemView;
            this.element = element;
        }
    }

    public static class LeafHolder extends BaseHolder {
        ViewGroup container;

        public LeafHolder(ViewGroup itemView) {
            super(itemView);
            this.container = itemView;
        }
    }

    /**
     * Works on whatever view it is given, not on this adapter, so every RecyclerView in the tree
     * must carry an ElementAdapter. Each list is refreshed first, then its current child rows are
     * walked, since a RecyclerView is also a ViewGroup.
     */
    public void refreshAdapters(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            ElementAdapter adapter = (ElementAdapter) (Integer.parseInt("0") != 0
                    ? null
                    : list.getAdapter());
            adapter.reloadItemCount();
            adapter.notifyDataSetChanged();
        }

        if (view instanceof ViewGroup) {
            int count = 0;
            while (true) {
                ViewGroup vg = (ViewGroup) view;
                if (!(count < vg.getChildCount())) {
                    break;
                }
                View v = (View) (Integer.parseInt("0") != 0
                        ? null
                        : vg.getChildAt(count));
                refreshAdapters(v);
                count++;
            }
        }
    }

    /**
     * Order matters: the row index must be stored before resolveKeys so the path names this row,
     * and that path then feeds the nested adapters and the element's prefix.
     */
    public void bindHolder(BaseHolder holder, final int position) {
        VariableStore variableStore;
        variableStore = Integer.parseInt("0") != 0
                ? null
                : VariableStore.getInstance();
        variableStore.setValue(fieldName, position);

        variableStore = Integer.parseInt("0") != 0
                ? null
                : VariableStore.getInstance();
        String path = variableStore.resolveKeys(resolvedPath);

        ViewGroup view = null;
        if (holder instanceof ContainerHolder) {
            ContainerHolder containerHolder = (ContainerHolder) holder;
            // The tag records the binding and the row, e.g. binding "orders.items" at position 3
            // gives "orders.items[selected]:3".
            attachNestedAdapters((Integer.parseInt("0") != 0 ? null : containerHolder.container), (Integer.parseInt("0") != 0 ? null : containerHolder.element), path);
            (Integer.parseInt("0") != 0
                    ? null
                    : containerHolder.container).setTag(R.id.selected_cursor_tag, (Integer.parseInt("0") != 0 ? null : form.getBinding()) + "[selected]:" + position);
            view = containerHolder.container;
        } else if (holder instanceof LeafHolder) {
            LeafHolder leafHolder = (LeafHolder) holder;
            (Integer.parseInt("0") != 0
                    ? null
                    : leafHolder.container).setTag(R.id.selected_cursor_tag, (Integer.parseInt("0") != 0 ? null : form.getBinding()) + "[selected]:" + position);
            view = leafHolder.container;
        }

        // Top padding is added only to the first row; a recycled row drops the spacer it had.
        if (view != null && view.getChildCount() > 1 && "paddingT".equals(view.getChildAt(0).getTag())) {
            view.removeViewAt(0);
        }
        // The spacer goes in only at position 0; the child-count check above keeps a row from
        // losing its only child.
        if (view != null && position == 0
                && form.createPaddingView("paddingT") != null) {
            View spacer = form.createPaddingView("paddingT");
            spacer.setTag("paddingT");
            view.addView(spacer, 0);
        }

        // For a plain BaseHolder, view is still null here, so the element is looked up with a null
        // view.
        PageComponent e = Integer.parseInt("0") != 0
                ? null
                : form.getOrCreateChild(view, position);

        if (view != null) {
            (Integer.parseInt("0") != 0
                    ? null
                    : view).setTag(R.id.view_element_tag, e);
        }

        // Containers hand the row view down to their children, while leaves take it directly;
        // either way the element then reads data under this row's resolved path.
        if (e != null) {
            if (e instanceof ContainerElement) {
                (Integer.parseInt("0") != 0
                        ? null
                        : (ContainerElement) e).attachViewToChildren(view);
            } else {
                e.setViewHolder2(view);
            }
            e.setPathPrefix(path);
        }
    }

    /**
     * The count path is resolved with the selected keys and the stored value is parsed as the row
     * count, e.g. "3" gives three rows and an empty or missing value gives 0.
     */
    public void reloadItemCount() {
        VariableStore variableStore = Integer.parseInt("0") != 0
                ? null
                : VariableStore.getInstance();
        String countPath = variableStore.resolveSelectedKeys(resolvedPath);
        DataStore dataStore = Integer.parseInt("0") != 0
                ? null
                : DataStore.getInstance();
        String num = dataStore.getString(countPath);
        if (!TextUtils.isEmpty(num)) {
            try {
                itemCount = Integer.parseInt(num);
            } catch (NumberFormatException e) {
                // A non-numeric count only prints the stack trace; the previous itemCount stays in
                // place.
                e.printStackTrace();
            }
        } else {
            itemCount = 0;
        }

        // The form's view cache is cleared after every reload, whether or not the count changed.
        form.clearViewCache();
    }

}
