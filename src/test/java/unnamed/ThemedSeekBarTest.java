/*
 * Robolectric tests, run with native graphics, of ThemedSeekBar's tick marks through its
 * seekBarHelper. The first test inflates a bar with max 4 and a tickMark attribute and checks that
 * the drawable is hooked to the bar. It then swaps in a Recorder that logs the canvas x offset at
 * each draw, and checks for five evenly spaced draws and that pressing the bar reaches the
 * drawable's state. The second test checks that a bar without a tickMark draws without failing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import app.dev.rlb.akvipnet.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemedSeekBarTest {

    /** A stateful tick mark that records where it is drawn. */
    static class Recorder extends ColorDrawable {
        /**
         * The canvas matrix's x translation at each draw; drawTickMarks moves the canvas rather
         * than the bounds, so this is the tick's x.
         */
        final List<Float> xs = new ArrayList<>();

        @Override
        public void draw(Canvas canvas) {
            float[] values = new float[9];
            canvas.getMatrix().getValues(values);
            xs.add(values[Matrix.MTRANS_X]);
        }

        @Override
        public boolean isStateful() {
            // Reports itself stateful, so code that only passes state to stateful drawables still
            // updates it.
            return true;
        }
    }

    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    private ThemedSeekBar inflate(AttributeSet attrs) {
        ThemedSeekBar bar = new ThemedSeekBar(screen, attrs);
        // Both measure specs are UNSPECIFIED; the explicit layout fixes the bar at 232 by 48
        // pixels, the width the tick spacing comes from.
        bar.measure(0, 0);
        bar.layout(0, 0, 232, 48);
        return bar;
    }

    @Test
    public void drawsTickMarkAtEveryStepAndFollowsState() {
        ThemedSeekBar bar = inflate(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.max, "4")
                .addAttribute(R.attr.tickMark, "@drawable/ic_notification")
                .build());
        // init sets the bar as the drawable's callback, so the tick's invalidations redraw the
        // bar.
        assertSame(bar, bar.seekBarHelper.tickMark.getCallback());

        Recorder tick = new Recorder();
        // Swapped in after inflation, so drawing uses the recorder while init's setup went to the
        // real drawable.
        bar.seekBarHelper.tickMark = tick;
        bar.draw(new Canvas(Bitmap.createBitmap(232, 48, Bitmap.Config.ARGB_8888)));

        float left = bar.getPaddingLeft();
        // With max 4 there are five ticks at left + i * step for i from 0 to 4; with zero padding,
        // step would be 232 / 4 = 58, giving 0, 58, 116, 174 and 232.
        float step = (232 - left - bar.getPaddingRight()) / 4f;
        assertEquals(Arrays.asList(left, left + step, left + 2 * step, left + 3 * step, left + 4 * step), tick.xs);

        bar.setPressed(true);
        // Passes only if the bar forwards its drawable state to the tick mark that was swapped in
        // after init.
        assertTrue(Arrays.stream(tick.getState()).anyMatch(s -> s == android.R.attr.state_pressed));
    }

    @Test
    public void barWithoutTickMarkDrawsNone() {
        ThemedSeekBar bar = inflate(Robolectric.buildAttributeSet().build());
        assertNull(bar.seekBarHelper.tickMark);
        // There is no assertion; the test passes when drawing with a null tick mark returns
        // without throwing.
        bar.draw(new Canvas(Bitmap.createBitmap(232, 48, Bitmap.Config.ARGB_8888)));
    }
}
