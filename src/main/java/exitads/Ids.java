package exitads;

import com.talverel.bluetooth.beltador.R;

public abstract class Ids {
}
