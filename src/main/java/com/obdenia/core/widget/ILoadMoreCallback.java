package com.obdenia.core.widget;

/**
 * loading more data callback
 */
public interface ILoadMoreCallback {

    /**
     * load more data
     */
    void loadMore();
}
