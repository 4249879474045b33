// Stand-in for the card-reader SDK class com.newland.mtype.module.common.lcd.LCD (the reader's display); only the members the reader code calls.
package com.newland.mtype.module.common.lcd;

import com.newland.mtype.Module;

public interface LCD extends Module {

    void clearScreen();
}
