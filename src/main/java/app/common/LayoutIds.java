package app.common;

import com.talverel.bluetooth.beltador.R;

public abstract class LayoutIds {
}
