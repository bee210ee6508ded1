// Stand-in for the outside dialog helper: a real dialog at the bottom of the screen with a title, a message and one button.
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds and shows a dialog in one call: DialogBuilder keeps the settings, and show() lays out a
 * padded white column with a bold title, a message and, only when button text is set, one
 * end-aligned button, then pins the window full-width to the bottom for BOTTOM_SHEET; the button's
 * type and alignment arguments are ignored, the listener gets BUTTON_POSITIVE, and a tap with no
 * listener just dismisses.
 */
public class CustomDialog extends android.app.Dialog {

    public enum DialogType { BOTTOM_SHEET }

    public enum ButtonType { POSITIVE }

    public enum Alignment { END }

    CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class DialogBuilder {
        private final Context context;
        private final int themeResId;
        private DialogType type = DialogType.BOTTOM_SHEET;
        private CharSequence title;
        private CharSequence message;
        private CharSequence buttonText;
        private int buttonTextColor;
        private int buttonBackgroundColor;
        private DialogInterface.OnClickListener buttonListener;

        public DialogBuilder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }

        public DialogBuilder type(DialogType type) {
            this.type = type;
            return this;
        }

        public DialogBuilder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public DialogBuilder message(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogBuilder button(CharSequence text, int textColor, int backgroundColor, ButtonType buttonType,
                                    Alignment alignment, DialogInterface.OnClickListener listener) {
            this.buttonText = text;
            this.buttonTextColor = textColor;
            this.buttonBackgroundColor = backgroundColor;
            this.buttonListener = listener;
            return this;
        }

        public CustomDialog show() {
            final CustomDialog dialog = new CustomDialog(context, themeResId);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            float density = context.getResources().getDisplayMetrics().density;
            int pad = (int) (16 * density);

            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad);
            root.setBackgroundColor(0xFFFFFFFF);

            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextColor(0xFF212121);
            root.addView(titleView);

            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(15);
            messageView.setTextColor(0xFF424242);
            messageView.setPadding(0, pad / 2, 0, pad);
            root.addView(messageView);

            if (buttonText != null) {
                Button button = new Button(context);
                button.setText(buttonText);
                button.setTextColor(buttonTextColor);
                button.setBackgroundColor(buttonBackgroundColor);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.END;
                root.addView(button, lp);
                button.setOnClickListener(v -> {
                    if (buttonListener != null) buttonListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    else dialog.dismiss();
                });
            }

            dialog.setContentView(root);
            Window window = dialog.getWindow();
            if (window != null && type == DialogType.BOTTOM_SHEET) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.BOTTOM);
            }
            dialog.show();
            return dialog;
        }
    }
}
