/*
 * Adds a GOTOINPROGRESS transition with the value "running" to the shared transition table, then
 * sends the dispatcher's activity to the page that its action data describes.
 */
package com.quaridor.ccmd.ui;

import app.ui2.TransitionTable;

class GoToInProgressRunnable implements Runnable {
    final ActionDispatcher dispatcher;

    GoToInProgressRunnable(ActionDispatcher actionDispatcher) {
        this.dispatcher = actionDispatcher;
    }

    public void run() {
        // The entry is already in the table when navigateToPage runs.
        TransitionTable.companion.getTable().addTransition("GOTOINPROGRESS", "running");
        ActionDispatcher.getActivity(this.dispatcher).navigateToPage(ActionDispatcher.getActionsData(this.dispatcher), "");
    }
}
