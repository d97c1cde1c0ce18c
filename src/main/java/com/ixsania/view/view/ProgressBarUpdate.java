/*
 * A progress bar that draws its progress as a whole-number percentage centred on top of itself.
 * setProgress recomputes the text before the bar updates, and onDraw paints that text in white
 * after the bar.
 */
package com.ixsania.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Description <br>
 * 显示进度条
 */
public final class ProgressBarUpdate extends ProgressBar {
    private Paint paint;
    private String text;

    @Override
    public synchronized void setProgress(int progress) {
        // The text is updated first, so the redraw the bar triggers already shows the new
        // percentage.
        setText(progress);
        super.setProgress(progress);
    }


    @SuppressLint({"DrawAllocation"})
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect();
        this.paint.getTextBounds(this.text, 0, this.text.length(), rect);
        // The bounds are measured from the text's origin, so subtracting their centre places the
        // text in the middle. For example, a width of 200 and a bounds centerX of 30 give x = 70.
        int x = (getWidth() / 2) - rect.centerX();
        int y = (getHeight() / 2) - rect.centerY();
        canvas.drawText(this.text, (float) x, (float) y, this.paint);
    }

    private final void initPaint() {
        this.paint = new Paint();
        // -1 is 0xFFFFFFFF, opaque white; the size is in pixels.
        this.paint.setColor(-1);
        this.paint.setTextSize(28.0f);
    }

    private final void setText(int i) {
        // Integer division rounds down: progress 30 of max 200 gives 3000 / 200 = "15%". A max of
        // 0 would throw ArithmeticException.
        this.text = String.valueOf((i * 100) / getMax()) + "%";
    }


    public ProgressBarUpdate(Context context) {
        super(context);
        initPaint();
    }

    public ProgressBarUpdate(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaint();
    }

    public ProgressBarUpdate(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initPaint();
    }
}
