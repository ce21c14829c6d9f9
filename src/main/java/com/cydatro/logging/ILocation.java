package com.cydatro.logging;

/**
 * Trace point of a class. The patterns are {@link java.text.MessageFormat} patterns, so a quote
 * is written <code>''</code> and an argument <code>{0}</code>.
 */
public interface ILocation {

    /**
     * Trace severities, from the lowest to the highest.
     */
    enum LocationSeverity {
        /**
         * Logger maps each constant by its ordinal to a java.util.logging level: DEBUG to FINER,
         * PATH to FINE, and so on in this order. Adding or reordering constants shifts that
         * mapping, and a constant past the end of the array throws ArrayIndexOutOfBoundsException.
         * Under the default configuration, which writes INFO and above, DEBUG and PATH are not
         * written.
         */
        DEBUG, PATH, INFO, WARNING, ERROR
    }

    /**
     * Tells whether a trace of the given severity is written, so that callers can skip building
     * its arguments.
     *
     * @param severity the severity of the trace
     * @return <code>true</code> if the trace is written
     */
    boolean isWritable(LocationSeverity severity);

    /**
     * Writes a trace at {@link LocationSeverity#DEBUG}.
     *
     * @param pattern the message pattern
     * @param args the arguments of the pattern
     */
    void debug(String pattern, Object[] args);

    /**
     * Writes a trace at {@link LocationSeverity#INFO}.
     *
     * @param pattern the message pattern
     * @param args the arguments of the pattern
     */
    void info(String pattern, Object[] args);

    /**
     * Writes a trace at {@link LocationSeverity#WARNING}.
     *
     * @param pattern the message pattern
     * @param args the arguments of the pattern
     */
    void warning(String pattern, Object[] args);

    /**
     * Writes a trace at {@link LocationSeverity#ERROR}.
     *
     * @param pattern the message pattern
     * @param args the arguments of the pattern
     */
    void error(String pattern, Object[] args);

    /**
     * Writes a caught throwable and its stack trace at {@link LocationSeverity#PATH}.
     *
     * @param method the method that caught it
     * @param throwable the caught throwable
     */
    void catching(String method, Throwable throwable);

    /**
     * Returns the form of this location that names each message.
     *
     * @return the legacy location
     */
    LegacyLocation getLegacyLocation();

    /**
     * Location whose messages carry a message name.
     */
    interface LegacyLocation {

        /**
         * Writes a named trace at {@link LocationSeverity#INFO}.
         *
         * @param messageName the name of the message
         * @param pattern the message pattern
         * @param args the arguments of the pattern
         */
        void info(String messageName, String pattern, Object[] args);
    }
}
