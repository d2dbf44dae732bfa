/*
 * STAND-IN: the analytics service and its client library cannot be had, so this class only keeps
 * the calls the viewer makes to its analytics wrapper. Every call does nothing: no network, no
 * files, no preferences. dispatch() reports that nothing was sent.
 */
package com.dalvivo.actibook.component;

import android.content.Context;

public class GoogleAnalyticsTrackerWrapper {

    /**
     * Starts a tracking session for the given account id (LinkListActivity).
     */
    public void start(String gaId, Context context) {
    }

    /**
     * Starts a tracking session for a book (BaseViewerActivity).
     */
    public void start(String gaId, Context context, boolean isShouldAnalytics, boolean isEnabled,
            String bookUrl, boolean isBookSession) {
    }

    public void stop() {
    }

    /**
     * @return whether queued hits were sent; always false here.
     */
    public boolean dispatch() {
        return false;
    }

    public void trackPageView(String path) {
    }

    public void trackBookView(String bookUrl) {
    }

    public void trackOpenBookEvent(String title, String userID, String userGroupID,
            boolean isHavingCover, boolean isToRight) {
    }

    public void trackSearchEvent(String searchWord) {
    }

    public void trackTurnPageAfterSearchEvent(String searchWord, int pageNo) {
    }

    public void trackTurnPageEvent(int pageNo, boolean isSpread) {
    }

    public void trackLinkEvent(int pageNo, String url, int kind) {
    }
}
