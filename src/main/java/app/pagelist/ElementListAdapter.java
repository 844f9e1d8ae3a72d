/*
 * Shows a page's child elements as RecyclerView rows, each row a linear layout whose content is
 * rebuilt on every bind. Normally row n shows child n. When the page is scroll-linked, the row
 * count comes from the scroll parent's children while every row renders the page's first child. In
 * that mode the row at the target index reuses a view taken from the parent instead of building a
 * new one.
 */
package app.pagelist;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.action2.JsonData;
import com.quaridor.ccmd.ui.PageComponent;

public class ElementListAdapter extends RecyclerView.Adapter {
    private JsonData viewContext;
    private ListPageView form;

    public ElementListAdapter(JsonData c, ListPageView f) {
        viewContext = c;
        form = f;
    }

    @Override
    public int getItemCount() {
        // Scroll-linked rows follow the parent's child count, not this page's.
        if (form.isScrollLinked()) {
            return (Integer.parseInt("0") != 0
                    ? null
                    : form.getScrollParent()).getChildren().size();
        }
        return (Integer.parseInt("0") != 0
                ? null
                : form).getChildren().size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindElement((ListHolder) holder, position);
    }

    public void bindElement(final ListHolder holder, int position) {
        ViewGroup v = null;
        View v2 = null;
        // The page needs at least one child here, since that same first child is drawn for every
        // row.
        if (form.isScrollLinked()) {
            PageComponent component = (PageComponent) ((Integer.parseInt("0") != 0)
                    ? null
                    : form.getChildren().get(0));
            v = (Integer.parseInt("0") != 0)
                        ? null
                        : holder.container;
            (Integer.parseInt("0") != 0
                    ? null
                    : v).removeAllViews();

            // Only the target row takes its view from the parent; a null result leaves that row
            // empty.
            if (form.getTargetIndex() == position) {
                v2 = component.getViewFromParent(form.getActivity(), viewContext);
            } else {
                v2 = component.buildView(form.getActivity(), viewContext);
            }

            if (v2 != null) {
                holder.container.addView(v2);
            }
        } else {
            PageComponent component = (PageComponent) ((Integer.parseInt("0") != 0)
                    ? null
                    : form.getChildren().get(position));

            // Old content is removed first so a recycled row never shows two elements.
            if (holder.container.getChildCount() > 0) {
                holder.container.removeAllViews();
            }
            v2 = component.buildView(form.getActivity(), viewContext);
            holder.container.addView(v2);
        }
    }

    @Override
    public ListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup v = Integer.parseInt("0") != 0
                ? null
                : form.createLinearLayout(parent.getContext());
        return new ListHolder(v);
    }

    public static class ListHolder extends RecyclerView.ViewHolder {
        ViewGroup container;

        public ListHolder(ViewGroup itemView) {
            super(itemView);
            container = itemView;
        }
    }
}
