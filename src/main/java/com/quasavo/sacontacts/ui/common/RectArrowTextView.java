/*
 * Text view drawn as a speech bubble: a rounded rectangle in the view's original background colour
 * plus a triangular arrow on one side. Direction and arrow position come from XML attributes or
 * from setArrowDirection. onMeasure enlarges wrap-content sizes by the arrow height, and onDraw
 * carves that strip out of the body and fills the triangle there before the text is drawn on top.
 * The arrow is centred along its side unless an arrow location is given.
 */
package com.quasavo.sacontacts.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;

public class RectArrowTextView extends androidx.appcompat.widget.AppCompatTextView {
    public enum ArrowDirection {
        ArrowDirectionTop,
        ArrowDirectionBottom,
        ArrowDirectionLeft,
        ArrowDirectionRight,
    };

    /**
     * Arrow height in pixels. It is both the depth of the strip reserved for the arrow and half
     * the width of the arrow's base.
     */
    private float mArrowHeight;
    private float mRadius;
    private ArrowDirection mArrowDirection;
    private boolean mArrowIsCenter;
    /**
     * Arrow offset in pixels along its side. A positive value counts from the left or top edge and
     * a negative one from the right or bottom edge; it is used only when mArrowIsCenter is false.
     */
    private int mArrowLocation;
    private int mBgColor;

    public RectArrowTextView(Context context) {
        super(context);
        init(null);
    }
    public RectArrowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }
    public RectArrowTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        mArrowHeight = Globals.dpToPx(10.0);
        mRadius = Globals.dpToPx(6.0);

        mArrowDirection = ArrowDirection.ArrowDirectionBottom;
        mArrowIsCenter = true;
        mArrowLocation = 0;

        // The background colour is read once here and the real background is set transparent, so
        // only the bubble shape is painted and the corners of the arrow strip stay see-through.
        mBgColor = ((ColorDrawable)getBackground()).getColor();
        setBackground(new ColorDrawable(Color.TRANSPARENT));

        if (attrs!=null) {
            TypedArray ta = this.getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RectArrowTextView, 0, 0);

            for(int i = 0; i < ta.getIndexCount(); ++i) {
                int attr = ta.getIndex(i);
                if (attr == R.styleable.RectArrowTextView_arrow_direction) {
                    String direction = ta.getString(i);
                    // Matching ignores case; any other string keeps the default bottom arrow.
                    if (direction.equalsIgnoreCase("top"))
                        mArrowDirection = ArrowDirection.ArrowDirectionTop;
                    else if (direction.equalsIgnoreCase("bottom"))
                        mArrowDirection = ArrowDirection.ArrowDirectionBottom;
                    else if (direction.equalsIgnoreCase("left"))
                        mArrowDirection = ArrowDirection.ArrowDirectionLeft;
                    else if (direction.equalsIgnoreCase("right"))
                        mArrowDirection = ArrowDirection.ArrowDirectionRight;
                } else if (attr == R.styleable.RectArrowTextView_arrow_location) {
                    // A location of 0 means centred; any other value, after conversion to pixels,
                    // fixes the arrow's position.
                    mArrowLocation = Globals.dpToPx(ta.getInteger(i, 0));
                    if (mArrowLocation==0)
                        mArrowIsCenter = true;
                    else mArrowIsCenter = false;
                }
            }

            ta.recycle();
        }
    }

    public void setArrowDirection(ArrowDirection direction) {
        mArrowDirection = direction;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Only under AT_MOST is the arrow height added, and only on the axis that holds the arrow;
        // e.g. text measured 100x40 with a 30 px bottom arrow becomes 100x70. With an exact size,
        // the arrow takes its space from the body instead.
        if (widthMode == MeasureSpec.AT_MOST) {
            if (mArrowDirection == ArrowDirection.ArrowDirectionLeft
                    || mArrowDirection == ArrowDirection.ArrowDirectionRight) {
                width += (int) mArrowHeight;
            }
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            if (mArrowDirection == ArrowDirection.ArrowDirectionTop
                    || mArrowDirection == ArrowDirection.ArrowDirectionBottom) {
                height += (int) mArrowHeight;
            }
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One paint fills both the body and the arrow, so they merge into a single shape in
        // mBgColor.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        paint.setColor(mBgColor);

        int h = getHeight();
        int w = getWidth();

        RectF rectF = new RectF();
        float r = mRadius;
        float th = mArrowHeight;

        Point points[] = new Point[3];
        for (int i=0; i<points.length; i++)
            points[i] = new Point();

        rectF.left = 0;
        rectF.top = 0;
        rectF.right = w;
        rectF.bottom = h;

        // Only the coordinate along the arrow's side is chosen here; the other coordinate comes
        // from the direction branch below.
        if (mArrowIsCenter) {
            if (mArrowDirection==ArrowDirection.ArrowDirectionTop
                    || mArrowDirection==ArrowDirection.ArrowDirectionBottom)
                points[0].x = w /2;
            else
                points[0].y = h/2;
        } else {
            if (mArrowDirection==ArrowDirection.ArrowDirectionTop
                    || mArrowDirection==ArrowDirection.ArrowDirectionBottom) {
                // E.g. with width 200, location 40 gives x=40 and location -30 gives x=170.
                if (mArrowLocation>0)
                    points[0].x = mArrowLocation;
                else points[0].x = w + mArrowLocation;
            } else {
                if (mArrowLocation>0)
                    points[0].y = mArrowLocation;
                else points[0].y = h + mArrowLocation;
            }
        }

        // For each direction the body shrinks by th on that side, the tip sits on the view edge
        // and the base spans 2*th along the body edge; e.g. 300x100, centred, bottom, th 30: body
        // 0..70 high, tip (150,100), base (120,70) to (180,70).
        if (mArrowDirection == ArrowDirection.ArrowDirectionTop) {
            rectF.top = th;

            points[0].y = 0;
            points[1].x = (int)(points[0].x - th);
            points[1].y = (int)rectF.top;
            points[2].x = (int)(points[0].x + th);
            points[2].y = (int)rectF.top;
        } else if (mArrowDirection==ArrowDirection.ArrowDirectionBottom) {
            rectF.bottom = h - th;

            points[0].y = h;
            points[1].x = (int)(points[0].x - th);
            points[1].y = (int)rectF.bottom;
            points[2].x = (int)(points[0].x + th);
            points[2].y = (int)rectF.bottom;
        } else if (mArrowDirection==ArrowDirection.ArrowDirectionLeft) {
            rectF.left = th;

            points[0].x = 0;
            points[1].x = (int)rectF.left;
            points[1].y = (int)(points[0].y - th);
            points[2].x = (int)rectF.left;
            points[2].y = (int)(points[0].y + th);
        } else if (mArrowDirection==ArrowDirection.ArrowDirectionRight) {
            rectF.right = w - th;

            points[0].x = w;
            points[1].x = (int)rectF.right;
            points[1].y = (int)(points[0].y - th);
            points[2].x = (int)rectF.right;
            points[2].y = (int)(points[0].y + th);
        }

        canvas.drawRoundRect(rectF, r, r, paint);

        Path path = new Path();
        path.moveTo(points[0].x, points[0].y);
        path.lineTo(points[1].x, points[1].y);
        path.lineTo(points[2].x, points[2].y);
        path.close();

        canvas.drawPath(path, paint);

        // The text is drawn last so it lies over the bubble.
        super.onDraw(canvas);
    }
}
