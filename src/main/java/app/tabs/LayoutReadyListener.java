/*
 * Layout callback that marks its TabHeader ready, then restyles the tabs and applies any scroll
 * for the selection recorded before layout finished.
 */
package app.tabs;

import com.quaridor.ccmd.ui.ContainerElement;

class LayoutReadyListener implements ContainerElement.LayoutCallback {
    final  TabHeader tabHeader;

    LayoutReadyListener(TabHeader tabHeader){
        this.tabHeader = tabHeader;

    }
    @Override
    public void run() {
        tabHeader.setReady(true);
        tabHeader.updateTabStates(tabHeader.getPendingScroll());
        tabHeader.applyPendingScroll(tabHeader.getPendingScroll());
    }
}
