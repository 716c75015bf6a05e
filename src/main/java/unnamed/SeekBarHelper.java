package unnamed;

import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import app.dev.rlb.akvipnet.R;

/**
 * Reads a seek bar's tickMark and draws it at every step over the track.
 */
public class SeekBarHelper {

    public final SeekBar seekBar;

    public Drawable tickMark;

    public SeekBarHelper(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    /** Reads the tickMark attribute, from the view's attributes or its style, and hooks it to the view. */
    public void init(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = seekBar.getContext().obtainStyledAttributes(attrs, R.styleable.SeekBarHelper, defStyleAttr, 0);
        tickMark = a.getDrawable(R.styleable.SeekBarHelper_tickMark);
        a.recycle();

        if (tickMark != null) {
            tickMark.setCallback(seekBar);
            tickMark.setLayoutDirection(seekBar.getLayoutDirection());
            if (tickMark.isStateful()) {
                tickMark.setState(seekBar.getDrawableState());
            }
        }
        seekBar.invalidate();
    }

    /** Draws the tick mark at each step from 0 to the max, evenly across the track, centred in height. */
    public void drawTickMarks(Canvas canvas) {
        int steps = seekBar.getMax();
        if (tickMark == null || steps <= 0) {
            return;
        }

        int halfWidth = Math.max(tickMark.getIntrinsicWidth(), 2) / 2;
        int halfHeight = Math.max(tickMark.getIntrinsicHeight(), 2) / 2;
        tickMark.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);

        float track = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        float spacing = track / steps;
        int saved = canvas.save();
        canvas.translate(seekBar.getPaddingLeft(), seekBar.getHeight() / 2f);
        for (int i = 0; i <= steps; i++) {
            tickMark.draw(canvas);
            canvas.translate(spacing, 0);
        }
        canvas.restoreToCount(saved);
    }
}
