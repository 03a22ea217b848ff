package oracle.as.install.asoneoff;

/**
 * Platform checks used by OneoffTool.
 */
public class GenUtil {

    private GenUtil(){

    }

    /**
     * Returns true when the JVM runs on Windows, as told by the os.name system property.
     */
    public static boolean isWindowsPlatform() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
