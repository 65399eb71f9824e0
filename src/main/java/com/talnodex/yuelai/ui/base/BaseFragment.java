package com.talnodex.yuelai.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.talnodex.yuelai.utils.QUtils;

/**
 * Base of every page: inflates getLayout(), then runs initView(root) and initData() once the view
 * exists; routes MyClick taps to click(v, arg); registers a main-thread Handler under
 * addHandler()'s key in QUtils.handlers (messages go to dealMessage).
 */
public abstract class BaseFragment extends Fragment {
    public Activity mActivity;
    public View rootView;
    private Handler handler;
    private String handlerKey;

    public abstract int getLayout();

    public abstract void click(View v, int arg);

    public void initView(View rootView) {
    }

    public void initData() {
    }

    /** Key under which this page's Handler is put into QUtils.handlers; null registers none. */
    public String addHandler() {
        return null;
    }

    public void dealMessage(Message msg) {
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                dealMessage(msg);
            }
        };
        handlerKey = addHandler();
        if (handlerKey != null) {
            QUtils.handlers.put(handlerKey, handler);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayout(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();
    }

    @Override
    public void onDestroy() {
        // Another page may have registered under the same key since; leave its handler.
        if (handlerKey != null && QUtils.handlers.get(handlerKey) == handler) {
            QUtils.handlers.remove(handlerKey);
        }
        super.onDestroy();
    }

    public class MyClick implements View.OnClickListener {
        private final int arg;

        public MyClick() {
            this(0);
        }

        public MyClick(int arg) {
            this.arg = arg;
        }

        /** Only arg reaches click(v, arg); the other two are not used by any page. */
        public MyClick(int arg, int arg2, Object obj) {
            this.arg = arg;
        }

        @Override
        public void onClick(View v) {
            click(v, arg);
        }
    }
}
