/*
 * Resource ids of views in the exit screen's layout, held as static ints.
 */
package exitads;

import com.talverel.bluetooth.beltador.R;

public abstract class Ids {
    public static int exit_layout = R.id.exit_layout;
    public static int home_layout = R.id.home_layout;
    public static int title_text = R.id.title_text;
    public static int message_text = R.id.message_text;
    public static int ad_container = R.id.ad_container;
}
