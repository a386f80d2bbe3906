package com.obvadex.sixbrowser.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 页面碎片的基类。onCreateView 加载 getLayoutId 的布局(子类在其后绑定控件)，
 * 视图建好后调用 onInitView 和 onEvent，页面第一次可见时调用 lazyFetchData。
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set once lazyFetchData has run, so it runs only the first time the page is seen.
     */
    private boolean isDataFetched = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the subclass's onCreateView has returned, so its bound views are ready.
        onInitView(savedInstanceState);
        onEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        prepareFetchData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        prepareFetchData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        prepareFetchData();
    }

    /**
     * 页面可见、视图已建好且还没加载过时加载数据
     */
    private void prepareFetchData() {
        if (!isDataFetched && getView() != null && isResumed() && getUserVisibleHint() && !isHidden()) {
            isDataFetched = true;
            lazyFetchData();
        }
    }

    /**
     * @return 布局id
     */
    protected abstract int getLayoutId();

    /**
     * 页面第一次可见时加载数据
     */
    protected abstract void lazyFetchData();

    /**
     * 初始化控件，在视图创建之后调用
     *
     * @param savedInstanceState
     */
    protected abstract void onInitView(Bundle savedInstanceState);

    /**
     * 设置事件，在 onInitView 之后调用
     */
    protected abstract void onEvent();
}
