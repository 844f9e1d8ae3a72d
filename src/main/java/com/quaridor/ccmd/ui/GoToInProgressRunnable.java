package com.quaridor.ccmd.ui;

import app.ui2.TransitionTable;

class GoToInProgressRunnable implements Runnable {
    final /* synthetic */ ActionDispatcher this$0;

    GoToInProgressRunnable(ActionDispatcher actionDispatcher) {
        this.this$0 = actionDispatcher;
    }

    public void run() {
        // The transition is registered before navigating, so the navigation can see it.
        TransitionTable.companion.getTable().addTransition("GOTOINPROGRESS", "running");
        ActionDispatcher.getActivity(this.this$0).navigateToPage(ActionDispatcher.getActionsData(this.this$0), "");
    }
}
