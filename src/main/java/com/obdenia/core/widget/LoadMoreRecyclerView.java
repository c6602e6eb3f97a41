package com.obdenia.core.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A list that asks its ILoadMoreCallback for more once it is scrolled to its last item. It asks
 * once at a time: the wait ends when more items arrive, or on loadError().
 */
public class LoadMoreRecyclerView extends RecyclerView {

    private ILoadMoreCallback mLoadMoreCallback;
    private boolean mIsLoading = false;
    private int mCountWhenAsked = 0;

    public LoadMoreRecyclerView(Context context) {
        super(context);
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadMoreCallback(ILoadMoreCallback loadMoreCallback) {
        mLoadMoreCallback = loadMoreCallback;
    }

    /**
     * The page failed: the next scroll to the end asks again.
     */
    public void loadError() {
        mIsLoading = false;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (getAdapter() == null || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        int count = getAdapter().getItemCount();
        if (mIsLoading && count != mCountWhenAsked) {
            mIsLoading = false;
        }
        int last = ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition();
        if (!mIsLoading && mLoadMoreCallback != null && count > 0 && last == count - 1) {
            mIsLoading = true;
            mCountWhenAsked = count;
            mLoadMoreCallback.loadMore();
        }
    }
}
