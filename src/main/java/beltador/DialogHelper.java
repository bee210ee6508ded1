/*
 * Shows a bottom-sheet information dialog with a title, a message and a single OK button that
 * dismisses it; BluetoothScanner uses it to report that the siren can't play.
 */
package beltador;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import app.common.StyleIds;
import dialog.CustomDialog;

public abstract class DialogHelper {
    public static void showInfoDialog(Context context, String title, String text) {
        new CustomDialog.DialogBuilder(context, StyleIds.dialogStyle)
                .type(CustomDialog.DialogType.BOTTOM_SHEET)
                .title(title)
                .message(text)
                .button(" OK ", Color.WHITE, Color.BLUE, CustomDialog.ButtonType.POSITIVE, CustomDialog.Alignment.END, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
