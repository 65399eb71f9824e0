/*
 * Draws a loading indicator of three images in a row that swell and shrink one after another.
 * setUp creates the images and gives each one matching X and Y keyframe scale animators that
 * repeat forever. It starts them at scale 0 and adds them to this horizontal layout. start plays
 * all six animators together through one AnimatorSet, and cancel stops the set only while it is
 * running.
 */
package com.talnodex.yuelai.ui.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnodex.yuelai.R;
import com.talnodex.yuelai.utils.QUtils;

public class DanceProgressView extends LinearLayout {

    /**
     * Length in milliseconds of one animation cycle, applied to each animator and to the set.
     */
    private int duration = 1000;

    private ImageView load1, load2, load3;
    private AnimatorSet animatorSet;
    private ObjectAnimator scaleAnimator1X, scaleAnimator1Y;
    private ObjectAnimator scaleAnimator2X, scaleAnimator2Y;
    private ObjectAnimator scaleAnimator3X, scaleAnimator3Y;

    /**
     * The other two constructors delegate here, so setUp runs exactly once per instance.
     */
    public DanceProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(context);
    }

    public DanceProgressView(Context context) {
        this(context, null);
    }

    public DanceProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void setUp(Context context) {
        setOrientation(HORIZONTAL);

        // 三个ImageView
        load1 = new ImageView(context);
        load1.setImageDrawable(context.getDrawable(R.mipmap.load_ic_1));

        load2 = new ImageView(context);
        load2.setImageDrawable(context.getDrawable(R.mipmap.load_ic_2));

        load3 = new ImageView(context);
        load3.setImageDrawable(context.getDrawable(R.mipmap.load_ic_3));

        // Each image is 10 dp wide and 40 dp tall; leftMargin below is given in raw pixels, not
        // dp.
        LayoutParams layoutParams = new LayoutParams(QUtils.Companion.dip2px(context, 10.0F),
                QUtils.Companion.dip2px(context, 40.0F));
        //外层lay的属性
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.leftMargin = 10;
        // One LayoutParams instance is shared, so changing it later affects all three images.
        load1.setLayoutParams(layoutParams);
        load2.setLayoutParams(layoutParams);
        load3.setLayoutParams(layoutParams);
        //里层imageview的动画
        scaleAnimator1X = ObjectAnimator.ofFloat(load1, "scaleX", 0, 1, 1.3f, 1, 0, 0, 0, 0, 0);
        scaleAnimator1X.setDuration(duration);
        // -1 is ValueAnimator.INFINITE, so the animation loops until cancelled.
        scaleAnimator1X.setRepeatCount(-1);
        scaleAnimator1Y = ObjectAnimator.ofFloat(load1, "scaleY", 0, 1, 1.3f, 1, 0, 0, 0, 0, 0);
        scaleAnimator1Y.setDuration(duration);
        scaleAnimator1Y.setRepeatCount(-1);

        scaleAnimator2X = ObjectAnimator.ofFloat(load2, "scaleX", 0, 0, 0, 1, 1.3f, 1, 0, 0, 0);
        scaleAnimator2X.setDuration(duration);
        scaleAnimator2X.setRepeatCount(-1);
        scaleAnimator2Y = ObjectAnimator.ofFloat(load2, "scaleY", 0, 0, 0, 1, 1.3f, 1, 0, 0, 0);
        scaleAnimator2Y.setDuration(duration);
        scaleAnimator2Y.setRepeatCount(-1);

        scaleAnimator3X = ObjectAnimator.ofFloat(load3, "scaleX", 0, 0, 0, 0, 0, 1, 1.3f, 1, 0);
        scaleAnimator3X.setDuration(duration);
        scaleAnimator3X.setRepeatCount(-1);
        scaleAnimator3Y = ObjectAnimator.ofFloat(load3, "scaleY", 0, 0, 0, 0, 0, 1, 1.3f, 1, 0);
        scaleAnimator3Y.setDuration(duration);
        scaleAnimator3Y.setRepeatCount(-1);
        //动画合一
        animatorSet = new AnimatorSet();
        // An AnimatorSet duration overrides the duration of every child animator.
        animatorSet.setDuration(duration);

        // Starting at scale 0 keeps the images invisible until start is called.
        load1.setScaleX(0);
        load2.setScaleX(0);
        load3.setScaleX(0);
        load1.setScaleY(0);
        load2.setScaleY(0);
        load3.setScaleY(0);

        addView(load1);
        addView(load2);
        addView(load3);
    }

    public void start() {
        // Running X and Y together keeps each image scaling uniformly.
        animatorSet.playTogether(scaleAnimator1X, scaleAnimator1Y,
                scaleAnimator2X, scaleAnimator2Y,
                scaleAnimator3X, scaleAnimator3Y);
        animatorSet.start();
    }

    public void cancel() {
        if (animatorSet.isRunning())
            animatorSet.cancel();
    }

}
