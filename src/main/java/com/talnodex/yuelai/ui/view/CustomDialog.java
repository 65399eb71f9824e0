/*
 * Shows a centred loading dialog with an optional message over a DanceProgressView animation. The
 * constructor inflates the layout, makes the backgrounds transparent without dimming, blocks
 * dismissal by outside touch and starts the animation. show(Context) also plays a view animation
 * on the indicator and starts it again, and dismiss stops it.
 */
package com.talnodex.yuelai.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnodex.yuelai.R;
import com.talnodex.yuelai.utils.QUtils;

public class CustomDialog extends Dialog {
    DanceProgressView ivLoading;
    TextView tvLoadingTx;
    LinearLayout llayout;

    public CustomDialog(Context context) {
        // Uses the loading dialog style with an empty message.
        this(context, R.style.loading_dialog, "");
    }

    public CustomDialog(Context context, String msg) {
        this(context, R.style.loading_dialog, msg);
    }

    protected CustomDialog(Context context, int style, String msg) {
        super(context, style);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.loading_dialog);
        tvLoadingTx = findViewById(R.id.tv_loading_tx);
        llayout = findViewById(R.id.dialog_view);
        llayout.setBackground(QUtils.Companion.getGradientDrawable(context, 5, R.color.transparent));
        tvLoadingTx.setText(msg);
        ivLoading = findViewById(com.vpapps.R.id.layout_load);
        ivLoading.start();
        getWindow().getAttributes().gravity = Gravity.CENTER;
        // A dim amount of 0 leaves the screen behind the dialog undimmed.
        getWindow().getAttributes().dimAmount = 0f;
        getWindow().setBackgroundDrawable(context.getDrawable(R.color.transparent));
    }


    @Override
    public void dismiss() {
        super.dismiss();
        // Stops the animator set after the dialog is gone; cancel does nothing if the set is not
        // running.
        ivLoading.cancel();
    }

    public void show(Context context) {
        super.show();
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        ivLoading.startAnimation(animation);
        ivLoading.start();
    }
}
