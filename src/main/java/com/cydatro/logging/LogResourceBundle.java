package com.cydatro.logging;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Message texts of a family of message codes, read from a properties bundle.
 */
public class LogResourceBundle {

    /**
     * Loads the bundle.
     *
     * @param baseName the base name of the bundle, for example
     *            <code>com.cydatro.logging.MessageLogs</code>
     */
    public LogResourceBundle(final String baseName) {
        // A missing bundle throws MissingResourceException here, at construction.
        this.bundle = ResourceBundle.getBundle(baseName);
    }

    /**
     * Returns the text of a message code. Placeholders with no matching argument stay as they are,
     * so a text read with no arguments can still be formatted later.
     *
     * @param key the message code
     * @param args the arguments of the text
     * @return the formatted text
     */
    public String getMessage(final String key, final Object[] args) {
        // A missing message code throws MissingResourceException rather than returning null.
        return MessageFormat.format(bundle.getString(key), args);
    }

    private final ResourceBundle bundle;
}
