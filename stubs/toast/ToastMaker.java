// Stand-in for the outside toast helper: makeText gives a plain android Toast (the style is ignored).
package toast;

import android.content.Context;
import android.widget.Toast;

public final class ToastMaker {

    public static final int STYLE_DEFAULT = 0;

    private ToastMaker() {
    }

    public static Toast makeText(Context context, CharSequence message, int style, int duration) {
        return Toast.makeText(context, message, duration);
    }
}
