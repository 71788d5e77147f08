/*
 * Shows a full-screen popup that dims everything except one highlighted rectangle, with a swipe
 * hint placed below that rectangle and an OK button. The constructor inflates the layout and cuts
 * the hole. show() creates the PopupWindow on first use, displays it and fades the activity
 * window's alpha down. The popup's dismiss listener fades the alpha back up and tells the caller
 * how the popup closed, and mClosingFromOk lets the OK button and the dismiss listener report a
 * single close event between them.
 */
package com.quasavo.sacontacts.ui.common;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;

import java.util.ArrayList;
import java.util.List;

public class SwipeLeftGuideView {

    public interface OnSwipeLeftGuideViewListener {
        void onSwipeLeftGuideViewClosed(boolean fromOkButton);
    }

    private Activity mContext;
    private PopupWindow mPopupWindow;
    private View mContentView;
    private Button mBtnOK;
    private ImageView mIvSwipeLeft;
    private RectArrowTextView mTvTip;
    private Rect mHighlightRect;
    private OnSwipeLeftGuideViewListener mListener;
    private boolean mClosingFromOk;

    public SwipeLeftGuideView(Activity context, Rect highlightRect) {
        mContext = context;
        // The rectangle is stored as given; it is later copied into a RectF for the hole and used
        // for the hint's top margin.
        mHighlightRect = highlightRect;
        init();
    }

    private void init() {

        LayoutInflater inflater = LayoutInflater.from(mContext);

        mContentView = inflater.inflate(R.layout.popup_swipe_left_guide, null, false);
        HollowGuideView hollowGuideView = mContentView.findViewById(R.id.hollow_guide_view);
        List<RectF> rectFList = new ArrayList<>();
        rectFList.add(new RectF(mHighlightRect));
        hollowGuideView.setRectList(rectFList);

        mBtnOK = mContentView.findViewById(R.id.btn_ok);
        mIvSwipeLeft = mContentView.findViewById(R.id.iv_swipe_left);
        mTvTip = mContentView.findViewById(R.id.tv_tip);

        // Params copied from the tip view's params are applied to the swipe image, placing it 15
        // dp below the highlight's bottom edge and centred horizontally.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mTvTip.getLayoutParams());
        params.setMargins(0, mHighlightRect.bottom + Globals.dpToPx(15.0), 0, 0);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mIvSwipeLeft.setLayoutParams(params);

        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing also fires the dismiss listener; the flag keeps it silent, so the
                // listener is told once, below, with true.
                mClosingFromOk = true;
                mPopupWindow.dismiss();
                // mListener is called without a null check, so a listener must be set before the
                // guide can be closed.
                mListener.onSwipeLeftGuideViewClosed(true);
            }
        });
    }

    public SwipeLeftGuideView setOnSwipeLeftGuideViewListener(OnSwipeLeftGuideViewListener listener) {
        this.mListener = listener;
        return this;
    }

    public void dismiss() {
        // Valid only after show(), because the popup is created there.
        mPopupWindow.dismiss();
    }

    public SwipeLeftGuideView show(View parentView) {
        // The popup is built lazily, once, and reused on later calls.
        if (mPopupWindow == null) {
            getPopupWindow();
        }

        // Calling show while the popup is visible does nothing, so the dim animation runs once per
        // opening.
        if (!mPopupWindow.isShowing()) {
            mPopupWindow.showAtLocation(parentView, Gravity.TOP | Gravity.LEFT, 0, 0);
            float from = 1.0f;
            float to = 0.8f;
            setBackgroundAlpha(from, to, 240);
        }

        return this;
    }

    private PopupWindow getPopupWindow() {
        mPopupWindow = new PopupWindow(mContext);
        mPopupWindow.setContentView(mContentView);
        mPopupWindow.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setAnimationStyle(R.style.popmenu_animate_style);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable());

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(0.8f, 1.0f, 300);
                // Any close other than through OK, such as a back press or dismiss(), reports
                // false here.
                if (!mClosingFromOk) {
                    mListener.onSwipeLeftGuideViewClosed(false);
                }
                // The flag is reset so the next opening starts with it clear.
                mClosingFromOk = false;
            }
        });

        return mPopupWindow;
    }

    private void setBackgroundAlpha(float from, float to, int duration) {
        // The same attributes object is updated and reapplied on every frame, fading the whole
        // activity window's alpha from 'from' to 'to' over 'duration' milliseconds.
        final WindowManager.LayoutParams lp = mContext.getWindow()
                .getAttributes();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(from, to);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.alpha = (Float) animation.getAnimatedValue();
                mContext.getWindow().setAttributes(lp);
            }
        });
        valueAnimator.start();
    }
}
