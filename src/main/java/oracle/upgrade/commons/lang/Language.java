package oracle.upgrade.commons.lang;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.upgrade.commons.context.Constants;

/**
 * The program's messages. entxt gives the English text of a key, txt the text in the local
 * language. A key the message file does not hold is returned as it is, so a text already formatted
 * passes through.
 */
public final class Language implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String BUNDLE = Constants.COMMON_LANG_TEXT.substring(1).replace('/', '.');
    private static final Language instance = new Language();

    private final transient ResourceBundle english = ResourceBundle.getBundle(BUNDLE, Locale.ROOT);
    private final transient ResourceBundle local = ResourceBundle.getBundle(BUNDLE);

    private Language() {
    }

    public static Language getInstance() {
        return instance;
    }

    public String entxt(String key, Object... args) {
        return format(english, Locale.ENGLISH, key, args);
    }

    public String txt(String key, Object... args) {
        return format(local, Locale.getDefault(), key, args);
    }

    private static String format(ResourceBundle bundle, Locale locale, String key, Object... args) {
        if (key == null || !bundle.containsKey(key)) {
            return key;
        }
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Numbers are shown as they are, without grouping.
            values[i] = args[i] instanceof Number ? args[i].toString() : args[i];
        }
        return new MessageFormat(bundle.getString(key), locale).format(values);
    }

    /**
     * A deserialized copy is the one instance, with its bundles.
     */
    private Object readResolve() {
        return instance;
    }
}
