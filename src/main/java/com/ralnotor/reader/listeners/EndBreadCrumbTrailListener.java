package com.ralnotor.reader.listeners;

/**
 * Told when the breadcrumb trail has collapsed, with what to do next.
 */
public interface EndBreadCrumbTrailListener {
    enum NextAction {
        DO_NOTHING,
        /** Jump to the crumb that was tapped. */
        JUMP
    }

    void onEndBreadCrumbTrailListener(NextAction action);
}
