/*
 * Relays ViewPager page changes to a TabsWidget. Each selection goes to selectPage at once, while
 * setSelectedTab is called only when scrolling settles to idle, with the last selected position as
 * a string. Before any page is selected, that string is "-1".
 */
package app.tabs;

import androidx.viewpager.widget.ViewPager;

import com.quaridor.ccmd.ui.TabsWidget;

public class PageChangeListener implements ViewPager.OnPageChangeListener {
    /**
     * Holds the last position from onPageSelected; onPageScrollStateChanged reads it.
     */
    private int currentPage = -1;
    private TabsWidget listener;

    public PageChangeListener(TabsWidget tabsWidget) {
        this.listener = tabsWidget;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            TabsWidget tabsWidget = this.listener;
            if (tabsWidget != null) {
                StringBuilder sb;
                if (Integer.parseInt("0") != 0) {
                    sb = null;
                } else {
                    sb = new StringBuilder();
                }
                sb.append("");
                // Position 2 is passed as "2".
                tabsWidget.setSelectedTab(sb.append(this.currentPage).toString());
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        this.currentPage = position;
        TabsWidget tabsWidget = this.listener;
        if (tabsWidget != null) {
            tabsWidget.selectPage(position);
        }
    }
}
