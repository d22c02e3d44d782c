package com.beltador.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import com.beltador.utils.listeners.PositiveNegativeListener;

/**
 * Klasse, die hilft Hinweis-Dialoge anzuzeigen.
 */
public class DialogUtils {

    /**
     * Only one loading dialog is tracked at a time. Each showLoadingDialog call replaces it.
     */
    private static ProgressDialog loadingDialog;

    private static Dialog iosDialog;

    public static void removeLoadingIOSDialog() {
        // Does nothing while iosDialog is null.
        if (iosDialog != null) {
            iosDialog.dismiss();
        }
    }

    /**
     * Zeigt einen OK dialog mit dem Text msg. Der OK button ruft nichts auf.
     */
    public static void showDialog(Context c, final String msg) {
        // A null context is ignored silently, here and in the other helpers.
        if (c != null) {
            new AlertDialog.Builder(c).setMessage(msg)
                .setCancelable(true).setPositiveButton("OK", null)
                .show();
        }
    }

    /**
     * Zeigt einen OK dialog mit dem Textstring msg. Wenn der User auf OK tappt, wird onYes aufgerufen.
     */
    public static void showDialog(
            Context c,
            final String msg,
            DialogInterface.OnClickListener onYes) {
        if (c != null) {
            new AlertDialog.Builder(c).setMessage(msg)
                .setCancelable(onYes == null)
                .setPositiveButton("OK", onYes).show();
        }
    }

    /**
     * Zeigt einen OK dialog mit dem Textstring msg. Wenn der User auf OK
     * tappt, wird onYes aufgerufen.
     */
    public static void showDialog(
            Context c,
            final int msg,
            DialogInterface.OnClickListener onYes) {
        if (c != null) {
            new AlertDialog.Builder(c).setMessage(msg)
                .setCancelable(onYes == null)
                .setPositiveButton("OK", onYes).show();
        }
    }

    /**
     * Zeigt einen OK dialog mit dem Textstring msg. Der OK button ruft nichts auf.
     */
    public static void showDialog(Context c, final int msg) {
        if (c != null) {
            // Not cancelable: the OK button is the only way to close it.
            new AlertDialog.Builder(c).setMessage(msg)
                .setCancelable(false).setPositiveButton(
                    "OK", null)
                .show();
        }
    }

    /**
     * Zeigt einen OK dialog mit dem Textstring msg. Der OK button ruft nichts auf.
     */
    public static void showModalDialog(Context c, final String msg) {
        if (c != null) {
            new AlertDialog.Builder(c).setMessage(msg)
                .setCancelable(false).setPositiveButton(
                    "OK", null)
                .show();
        }
    }

    public static void showConnectionErrorDialog(
            Context context,
            int stringRes) {
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
            // The neutral button only closes the dialog.
            builder
                .setMessage(stringRes)
                .setNeutralButton("OK", null);

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Entfernt den ladenDialog und muss verwendet werden wenn der Progress Dialog an ist aber er vom User abgebrochen
     * wird.
     */
    public static boolean removeLoadingDialog() {
        // Returns true only if a showing dialog was dismissed. It returns false when there is none
        // or it is already hidden, and the reference is kept either way.
        boolean dialogRemoved = false;
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                dialogRemoved = true;
            }
        }
        return dialogRemoved;
    }

    public static void showProgressIndicator(ProgressBar progIndicator) {
        progIndicator.setVisibility(View.VISIBLE);
    }

    public static void hideProgressIndicator(ProgressBar progIndicator) {
        progIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Zeigt einen Ladedialog mit dem Text message. Das cancelable Attribut ist nur true wenn onCancel nicht null ist.
     */
    public static void showLoadingDialog(
            Context context,
            DialogInterface.OnCancelListener onCancel,
            final String message) {
        if (context != null) {
            try {
                // Removing first keeps at most one spinner on screen.
                removeLoadingDialog();
                // Shows an indeterminate spinner with an empty title.
                loadingDialog = ProgressDialog.show(context, "",
                    message, true);
                loadingDialog
                    .setProgressStyle(ProgressDialog.STYLE_SPINNER);
                if (onCancel != null) {
          /*
           * only make cancelable if a cancel action is provided
           */
                    loadingDialog.setCancelable(true);
                    loadingDialog.setOnCancelListener(onCancel);
                } else {
                    loadingDialog.setCancelable(false);
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Neither ctx nor listener is null-checked. The dialog can't be cancelled, so it only closes
     * through a button, and the listener receives true for positive and false for negative.
     */
    public static void showYesNoDialog(Context ctx, String title, String msg,
            String strPositive, String strNegative,
            final PositiveNegativeListener listener) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    listener.itsDone(true);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    listener.itsDone(false);
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg).setTitle(title).setCancelable(false)
            .setPositiveButton(strPositive, dialogClickListener)
            .setNegativeButton(strNegative, dialogClickListener).show();
    }

    /**
     * Zeigt einen OK dialog mit Titel und dem Textstring msg. Der OK button ruft nichts auf.
     */
    public static void showDialog(final Context c, String title, String msg) {
        if (c != null) {
            // Cancelable, like the single-text variant with a String message.
            new AlertDialog.Builder(c).setTitle(title).setMessage(msg)
                .setCancelable(true).setPositiveButton("OK", null)
                .show();
        }

    }

}
