package com.actions.voicebletest.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Root view that inflates a layout into itself and reports the soft keyboard showing or hiding
 * through its height changes.
 */
public class MeasuredLayoutUtil extends FrameLayout {

    private OnKeyboardHideListener onKeyboardHideListener;

    public MeasuredLayoutUtil(Context context, AttributeSet attrs, int layoutResId) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(layoutResId, this, true);
    }

    public void setOnKeyboardHideListener(OnKeyboardHideListener listener) {
        this.onKeyboardHideListener = listener;
    }

    /**
     * Growing back means the keyboard was hidden, shrinking means it was shown. The first layout
     * (old height 0) is not reported.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldh == 0 || onKeyboardHideListener == null) {
            return;
        }
        if (h > oldh) {
            onKeyboardHideListener.onKeyboardHide(true);
        } else if (h < oldh) {
            onKeyboardHideListener.onKeyboardHide(false);
        }
    }

    public interface OnKeyboardHideListener {
        void onKeyboardHide(boolean isHidden);
    }
}
