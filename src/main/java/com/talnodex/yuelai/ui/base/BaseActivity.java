package com.talnodex.yuelai.ui.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.talnodex.yuelai.utils.QUtils;

/**
 * Base of every screen: keeps mActivity, routes MyClick taps to click(v, arg), sizes the
 * status-bar placeholder view, and registers a main-thread Handler under addHandler()'s key in
 * QUtils.handlers so other screens can send it messages (handled in dealMessage).
 */
public abstract class BaseActivity extends AppCompatActivity {
    public Activity mActivity;
    private Handler handler;
    private String handlerKey;

    /** The view standing in for the status bar (sized to its height), or null for none. */
    public abstract View getStateView();

    protected abstract void click(View v, int arg);

    /** Key under which this screen's Handler is put into QUtils.handlers; null registers none. */
    protected String addHandler() {
        return null;
    }

    protected void dealMessage(Message msg) {
    }

    public Activity getMActivity() {
        return mActivity;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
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

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass has set its content view by now.
        View stateView = getStateView();
        if (stateView != null) {
            ViewGroup.LayoutParams params = stateView.getLayoutParams();
            params.height = getStatusBarHeight();
            stateView.setLayoutParams(params);
        }
    }

    @Override
    protected void onDestroy() {
        // Another instance may have registered under the same key since; leave its handler.
        if (handlerKey != null && QUtils.handlers.get(handlerKey) == handler) {
            QUtils.handlers.remove(handlerKey);
        }
        super.onDestroy();
    }

    private int getStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    public class MyClick implements View.OnClickListener {
        private final int arg;

        public MyClick() {
            this(0);
        }

        public MyClick(int arg) {
            this.arg = arg;
        }

        @Override
        public void onClick(View v) {
            click(v, arg);
        }
    }
}
