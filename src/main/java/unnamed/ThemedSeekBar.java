package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import app.dev.rlb.akvipnet.R;

/**
 * SeekBar that uses {@link R.attr#seekBarStyle} by default and draws tick marks through a helper.
 */
public class ThemedSeekBar extends SeekBar {

    public final SeekBarHelper seekBarHelper;

    public ThemedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.seekBarStyle);

        // The theme is applied before the helper reads attrs, so the helper sees the themed view.
        ThemeHelper.apply(this, getContext());

        seekBarHelper = new SeekBarHelper(this);
        seekBarHelper.init(attrs, R.attr.seekBarStyle);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        // Keep the tick mark drawable in sync with the view's state.
        Drawable tickMark = seekBarHelper.tickMark;
        if (tickMark != null && tickMark.isStateful()) {
            // setState returns true only when the drawable changed, so a redraw is requested only
            // then.
            if (tickMark.setState(getDrawableState())) {
                invalidateDrawable(tickMark);
            }
        }
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        Drawable tickMark = seekBarHelper.tickMark;
        if (tickMark != null) {
            // Also jump the tick mark drawable to its current state.
            tickMark.jumpToCurrentState();
        }
    }

    /**
     * Synchronized to match the method of the same name in {@link SeekBar}.
     */
    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Tick marks are drawn after super.onDraw, so they paint over the track and thumb.
        seekBarHelper.drawTickMarks(canvas);
    }
}
