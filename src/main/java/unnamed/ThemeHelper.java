package unnamed;

import android.content.Context;
import android.view.View;

import app.dev.rlb.akvipnet.R;

public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * Applies the app theme to the view's context, keeping what that context's theme already
     * sets, so that the view's themed attributes resolve.
     */
    public static void apply(View view, Context context) {
        context.getTheme().applyStyle(R.style.AppTheme, false);
    }
}
