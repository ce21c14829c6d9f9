package com.cydatro.logging;

/**
 * Log category of operational messages. Each message has a code, and its pattern is a
 * {@link java.text.MessageFormat} pattern.
 */
public interface ICategory {

    /**
     * Log severities, from the lowest to the highest.
     */
    enum CategorySeverity {
        /**
         * Logger maps each constant by its ordinal to a level in an array of the same order.
         * Adding, removing or reordering constants means changing that array too, and a constant
         * with no entry there throws ArrayIndexOutOfBoundsException. ERROR and FATAL both map to
         * SEVERE, so isWritable answers the same for both. FATAL lines are told apart only by the
         * word FATAL after the message code.
         */
        INFO, WARNING, ERROR, FATAL
    }

    /**
     * Tells whether a message of the given severity is written.
     *
     * @param severity the severity of the message
     * @return <code>true</code> if the message is written
     */
    boolean isWritable(CategorySeverity severity);

    /**
     * Writes a message at {@link CategorySeverity#ERROR}.
     *
     * @param messageCode the code of the message
     * @param pattern the message pattern
     * @param args the arguments of the pattern
     */
    void error(String messageCode, String pattern, Object[] args);

    /**
     * Writes a message at {@link CategorySeverity#FATAL}.
     *
     * @param messageCode the code of the message
     * @param pattern the message pattern
     * @param args the arguments of the pattern
     */
    void fatal(String messageCode, String pattern, Object[] args);

    /**
     * Returns the form of this category that names each message.
     *
     * @return the legacy category
     */
    LegacyCategory getLegacyCategory();

    /**
     * Category whose messages carry a message name beside their code.
     */
    interface LegacyCategory {

        /**
         * Writes a named message at {@link CategorySeverity#INFO}.
         *
         * @param messageName the name of the message
         * @param messageCode the code of the message
         * @param pattern the message pattern
         * @param args the arguments of the pattern
         */
        void info(String messageName, String messageCode, String pattern, Object[] args);

        /**
         * Writes a named message at {@link CategorySeverity#WARNING}.
         *
         * @param messageName the name of the message
         * @param messageCode the code of the message
         * @param pattern the message pattern
         * @param args the arguments of the pattern
         */
        void warning(String messageName, String messageCode, String pattern, Object[] args);

        /**
         * Writes a named message at {@link CategorySeverity#ERROR}.
         *
         * @param messageName the name of the message
         * @param messageCode the code of the message
         * @param pattern the message pattern
         * @param args the arguments of the pattern
         */
        void error(String messageName, String messageCode, String pattern, Object[] args);

        /**
         * Writes a named message at {@link CategorySeverity#FATAL}.
         *
         * @param messageName the name of the message
         * @param messageCode the code of the message
         * @param pattern the message pattern
         * @param args the arguments of the pattern
         */
        void fatal(String messageName, String messageCode, String pattern, Object[] args);
    }
}
