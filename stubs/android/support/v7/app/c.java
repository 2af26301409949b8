/*
 * Stand-in for the support library's alert dialog (android.support.v7.app.AlertDialog), under the
 * names a code shrinker gave it and its Builder in the app's build. It hands on to the framework's
 * android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    public static class a_2 {
        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** getContext() */
        public Context a() {
            return builder.getContext();
        }

        /** setMessage(CharSequence) */
        public a_2 b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setView(View) */
        public a_2 a(View view) {
            builder.setView(view);
            return this;
        }

        /** setPositiveButton(OK, listener) */
        public a_2 a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setNegativeButton(Cancel, listener) */
        public a_2 b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener(listener) */
        public a_2 a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** create() */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
