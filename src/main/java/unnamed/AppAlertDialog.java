/*
 * Builds a platform AlertDialog from values gathered beforehand. Callers fill the public params'
 * title and message directly and set the positive button through setPositiveButton. show() then
 * copies all of them into an AlertDialog.Builder and displays the dialog. Only a positive button
 * is offered.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's alert dialogs, built on Android's own AlertDialog.
 */
public final class AppAlertDialog {

    private AppAlertDialog() {
    }

    public static class DialogParams {
        public CharSequence title;
        public CharSequence message;
    }

    public static class DialogBuilder {

        public final DialogParams params = new DialogParams();

        private final Context context;
        /**
         * show() passes this on as a string resource id, so setPositiveButton has to be called
         * before show().
         */
        private int positiveText;
        private DialogInterface.OnClickListener positiveListener;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveText = textId;
            positiveListener = listener;
            return this;
        }

        /** Shows the dialog; with no title set, it has none. */
        public AlertDialog show() {
            return new AlertDialog.Builder(context)
                    .setTitle(params.title)
                    .setMessage(params.message)
                    .setPositiveButton(positiveText, positiveListener)
                    .show();
        }
    }
}
