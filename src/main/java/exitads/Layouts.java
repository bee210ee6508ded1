/*
 * Gives exit screen code the resource id of its layout.
 */
package exitads;

import com.talverel.bluetooth.beltador.R;

public abstract class Layouts {
    public static int activity_exit_app = R.layout.activity_exit_app;
}
