/*
 * Hosts the loading animation in a dialog fragment. onCreateView inflates the layout, makes the
 * dialog window transparent without dimming and starts the DanceProgressView. onStart applies the
 * parent class's transparent and full-width styling. onDismiss stops the animation and drops the
 * view reference.
 */
package com.talnodex.yuelai.ui.view;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talnodex.yuelai.R;

public class LoadDialogFragmentJ extends GDialogFragment {

    private boolean show_bool = false;
    private DanceProgressView ivLoading;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The activity pans rather than resizes when the soft keyboard opens while this dialog is
        // shown.
        requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View view = inflater.inflate(R.layout.dialog_app_load, container, false);

        //背景透明
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setDimAmount(0.0f);

        view.setBackgroundResource(R.color.transparent);
        ivLoading = view.findViewById(com.vpapps.R.id.layout_load);
        ivLoading.start();

        // Both calls only take effect when show_bool is true.
        if (show_bool) {
            //隐藏title
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            //点击外部不消失
            setCancelable(false);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied in onStart because a DialogFragment's dialog is shown during onStart, so its
        // window exists by then.
        setStyleTransparent();
        setStyleFullWidth();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clearing the reference makes a repeated onDismiss skip cancel, and the null check covers
        // dismissal before the view was created.
        if (ivLoading!=null){
            ivLoading.cancel();
            ivLoading = null;
        }

    }
}
