/*
 * Draws a translucent dark overlay over its whole area with rounded-rectangle holes cut through
 * it, so whatever lies behind the view shows through each hole. Callers supply the hole rectangles
 * and, optionally, the corner radius. Either setter schedules a redraw, and draw() paints the dim
 * fill and clears the holes inside an offscreen layer.
 */
package com.quasavo.sacontacts.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.quasavo.sacontacts.Globals;

import java.util.ArrayList;
import java.util.List;

public class HollowGuideView extends View {
    private Paint mPaint;
    private int mBackgroundColor;
    private PorterDuffXfermode mXfermode;
    private float mRadius;
    private List<RectF> mHollowRectList = new ArrayList<>();

    public HollowGuideView(Context context){
        super(context);

        initLayout();
    }

    public HollowGuideView(Context context, AttributeSet attrs){
        super(context, attrs);

        initLayout();
    }

    private void initLayout(){
        getResources();

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundColor = Color.parseColor("#b0000000");
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        mRadius = Globals.dpToPx(8.0);
    }

    public void setRadius(float radius) {
        mRadius = radius;

        postInvalidate();
    }

    public void setRectList(List<RectF> rectList) {
        // A null or empty list is ignored and the previous holes stay. The RectF objects
        // themselves are stored, not copied, so later changes to them show on the next redraw.
        if (rectList == null || rectList.isEmpty()) return;

        mHollowRectList.clear();
        for (RectF rectF : rectList) {
            mHollowRectList.add(rectF);
        }

        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The offscreen layer keeps CLEAR to this view's own dim fill; drawn straight on the
        // canvas, CLEAR would also erase what lies beneath.
        int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        canvas.drawColor(mBackgroundColor);
        if (mHollowRectList != null) {
            for (RectF rectF : mHollowRectList) {
                mPaint.setXfermode(mXfermode);
                canvas.drawRoundRect(rectF, mRadius, mRadius, mPaint);
            }
        }
        mPaint.setXfermode(null);
        canvas.restoreToCount(sc);
    }
}
