/*
 * Base for consoles that pass true as the fourth constructor argument and set the inherited
 * debugConsole flag.
 */
package com.telrator.server.services.system;

import com.telrator.server.console.Console;

public abstract class DebugConsole extends Console {

    public DebugConsole ( int id, String name, boolean status) {
        super(id, name, status, true);
        debugConsole = true;
    }

}
