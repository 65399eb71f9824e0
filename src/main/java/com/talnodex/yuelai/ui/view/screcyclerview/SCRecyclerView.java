package com.talnodex.yuelai.ui.view.screcyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with pull-to-refresh and load-more. It adds no header or footer rows: adapter
 * positions stay those of the caller's list.
 * - onRefresh: the list is at its top and the finger is pulled down further by at least 60dp.
 * - onLoadMore: a scroll comes to rest with the list at its end.
 * Each fires once until refreshComplete() / loadMoreComplete() is called.
 */
public class SCRecyclerView extends RecyclerView {

    private LoadingListener mLoadingListener;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;
    private boolean isRefreshing = false;
    private boolean isLoadingData = false;
    /** RecyclerView's own default cache size. */
    private int mItemViewCacheSize = 2;
    /** Raw y of the touch when the list was first seen at its top during this gesture, or -1. */
    private float mTopY = -1;
    private final float mPullDistance;

    public SCRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public SCRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPullDistance = 60 * context.getResources().getDisplayMetrics().density;
    }

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    public void setLoadingListener(LoadingListener listener) {
        mLoadingListener = listener;
    }

    public LoadingListener getLoadingListener() {
        return mLoadingListener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public boolean isPullRefreshEnabled() {
        return pullRefreshEnabled;
    }

    public void setLoadingMoreEnabled(boolean enabled) {
        loadingMoreEnabled = enabled;
    }

    public boolean isLoadingMoreEnabled() {
        return loadingMoreEnabled;
    }

    public void refreshComplete() {
        isRefreshing = false;
    }

    public void loadMoreComplete() {
        isLoadingData = false;
    }

    @Override
    public void setItemViewCacheSize(int size) {
        mItemViewCacheSize = size;
        super.setItemViewCacheSize(size);
    }

    public int getItemViewCacheSize() {
        return mItemViewCacheSize;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && mLoadingListener != null && loadingMoreEnabled
                && !isLoadingData && !isRefreshing
                && getAdapter() != null && getAdapter().getItemCount() > 0
                && !canScrollVertically(1)) {
            isLoadingData = true;
            mLoadingListener.onLoadMore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean refresh = false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTopY = canScrollVertically(-1) ? -1 : ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTopY < 0 && !canScrollVertically(-1)) {
                    mTopY = ev.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                refresh = mTopY >= 0 && ev.getRawY() - mTopY >= mPullDistance && !canScrollVertically(-1)
                        && pullRefreshEnabled && mLoadingListener != null && !isRefreshing && !isLoadingData;
                mTopY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTopY = -1;
                break;
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (refresh) {
            isRefreshing = true;
            mLoadingListener.onRefresh();
        }
        return handled;
    }
}
