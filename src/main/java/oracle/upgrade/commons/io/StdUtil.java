package oracle.upgrade.commons.io;

/**
 * Console output of the program.
 */
public final class StdUtil {

    private StdUtil() {
    }

    public static synchronized void outPrintln(String text) {
        System.out.println(text);
    }

    public static synchronized void errPrintln(String text) {
        System.err.println(text);
    }
}
