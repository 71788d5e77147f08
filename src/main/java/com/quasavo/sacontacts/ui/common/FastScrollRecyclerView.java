/*
 * Draws a vertical strip of section labels and turns touches on that strip into jumps in a
 * separate RecyclerView. setSections supplies the labels, and setRecyclerView and
 * setSectionIndexer supply the list and its section-to-position map. The listener is told when the
 * touched section changes. onDraw and onTouchEvent repeat the same row layout math, so a touch
 * lands on the label drawn under it.
 */
package com.quasavo.sacontacts.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.Globals;
import com.quasavo.sacontacts.R;

public class FastScrollRecyclerView extends RecyclerView {

    private String[] sections;
    private OnSectionIndexChangedListener listener;
    /**
     * -1 means no section is held. It is reset on finger up, so touching the same section again
     * notifies the listener again.
     */
    private int selectedSection = -1;
    /**
     * The list that is actually scrolled; this view is itself a RecyclerView but scrolls this
     * other list, not itself.
     */
    private RecyclerView recyclerView;
    private SectionIndexer sectionIndexer;

    private Paint textPaint;
    private int topMargin = 40;
    private int bottomMargin = 40;
    private int availableHeight;
    private float textSizePx;

    public FastScrollRecyclerView(Context context) {
        super(context);
        init();
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textPaint = new Paint();
        textPaint.setColor(Globals.getColor(R.color.text_dark_color));
        textSizePx = Globals.getDimenSizePx(R.dimen.text_size_small);
        textPaint.setTextSize(textSizePx);
        textPaint.setColor(Globals.getColor(R.color.text_light_color));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSections(String[] sections) {
        this.sections = sections;
        invalidate();
    }

    public void setOnSectionIndexChangedListener(OnSectionIndexChangedListener listener) {
        this.listener = listener;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setSectionIndexer(SectionIndexer indexer) {
        this.sectionIndexer = indexer;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Can go zero or negative on a short view; onDraw then treats the strip as fitting one
        // letter.
        availableHeight = h - topMargin - bottomMargin;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sections == null || sections.length == 0) return;

        int width = getWidth();
        int height = availableHeight;
        // Each row is 1.25 times the text size, rounded up: a 24 px text gives 30 px rows, and an
        // availableHeight of 300 px fits 10 rows.
        int minHeightPerChar = (int) Math.ceil(textSizePx * 1.25);
        int canDisplayChars = height / minHeightPerChar;
        
        int currentTopMargin = topMargin;
        // When every label fits with room to spare, the block is centered: 300 px holding 10 rows
        // but only 6 labels gives an offset of (300 - 180) / 2 = 60.
        if (canDisplayChars > sections.length) {
            currentTopMargin = (height - sections.length * minHeightPerChar) / 2;
        }

        // Skip sections when they don't all fit, always drawing the last one
        int step = 1;
        if (sections.length > canDisplayChars) {
            // Math.max guards the division when no row fits. With 26 labels and 10 rows, step is
            // ceil(2.6) = 3.
            step = (int) Math.ceil((double) sections.length / Math.max(1, canDisplayChars));
        }

        float x = width / 2.0f;
        float y = currentTopMargin + minHeightPerChar / 2.0f;

        for (int i = 0; i < sections.length; i += step) {
            // When the next step would pass the end, the index jumps to the last label, so 26
            // labels with step 3 draw 0, 3, ..., 21 and then 25, nine rows in all.
            if (i > 0 && i + step >= sections.length) {
                i = sections.length - 1;
            }
            canvas.drawText(sections[i], x, y, textPaint);
            y += minHeightPerChar;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                int minHeightPerChar = (int) Math.ceil(textSizePx * 1.25);
                int canDisplayChars = availableHeight / minHeightPerChar;
                int currentTopMargin = topMargin;
                if (canDisplayChars > sections.length) {
                    currentTopMargin = (availableHeight - sections.length * minHeightPerChar) / 2;
                }

                int step = 1;
                if (sections.length > canDisplayChars) {
                    step = (int) Math.ceil((double) sections.length / Math.max(1, canDisplayChars));
                }

                // Maps y to a row and then to the section drawn on that row, using the same step
                // and last-row jump as onDraw.
                int index = (int) ((y - currentTopMargin) / minHeightPerChar) * step;
                if (index > 0 && index < sections.length && index + step >= sections.length) {
                    index = sections.length - 1;
                }

                // Out-of-range indexes from touches beyond the drawn rows, such as row 9 giving 27
                // of 26, are ignored, though the event is still consumed.
                if (index >= 0 && index < sections.length) {
                    if (selectedSection != index) {
                        selectedSection = index;
                        if (listener != null) {
                            listener.onSectionIndexChanged(sections[selectedSection], selectedSection);
                        }
                    }
                    // Scrolls on every down and move inside the strip, even when the section is
                    // unchanged; the listener fires only on a change.
                    scrollToSection(selectedSection);
                }
                return true;
            case MotionEvent.ACTION_UP:
                selectedSection = -1;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void scrollToSection(int sectionIndex) {
        // Does nothing until both the list and the indexer are set and the list uses a
        // LinearLayoutManager or a subclass of it.
        if (recyclerView != null && sectionIndexer != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            int position = sectionIndexer.getPositionForSection(sectionIndex);
            if (position != RecyclerView.NO_POSITION) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // An offset of 0 puts the first item of the section at the start edge of the list.
                layoutManager.scrollToPositionWithOffset(position, 0);
            }
        }
    }

    public interface OnSectionIndexChangedListener {
        void onSectionIndexChanged(String section, int sectionIndex);
    }
}
