/*
 * Stand-in for the outside logging library's level class, which is not available here. It holds
 * only the levels OneoffTool logs at, each weighted as java.util.logging.Level's level of the
 * same name, so a Logger filters them as it filters its own.
 */
package oracle.core.ojdl.logging;

import java.util.logging.Level;

public class ODLLevel extends Level {

    public static final ODLLevel FINE = new ODLLevel("FINE", Level.FINE.intValue());
    public static final ODLLevel INFO = new ODLLevel("INFO", Level.INFO.intValue());
    public static final ODLLevel WARNING = new ODLLevel("WARNING", Level.WARNING.intValue());

    private ODLLevel(String name, int value) {
        super(name, value);
    }
}
