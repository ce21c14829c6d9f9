package com.cydatro.logging;

import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * Gives the trace locations and log categories, written over java.util.logging. What is written
 * follows the levels of the java.util.logging configuration, whose default writes INFO and above.
 * <p>
 * Location severities map to the levels DEBUG = FINER, PATH = FINE, INFO = INFO,
 * WARNING = WARNING and ERROR = SEVERE; category severities ERROR and FATAL map to SEVERE.
 */
public final class Logger {

    /**
     * Category of the network messages, written to the logger <code>SYS_NETWORK</code>.
     */
    public static final ICategory SYS_NETWORK = new Category(java.util.logging.Logger.getLogger("SYS_NETWORK"));

    /**
     * Returns the shared logger.
     *
     * @return the shared logger
     */
    public static Logger getLogger() {
        // One shared instance. The locations and categories it gives hold no state besides their
        // java.util.logging logger.
        return instance;
    }

    /**
     * Returns the location of a class in a tracing domain, written to the logger named after the
     * domain and the class, for example <code>NET.com.cydatro.hmi.Connection</code>.
     *
     * @param domain the tracing domain
     * @param type the traced class
     * @return the location
     */
    public ILocation getLocation(final CoreTracingDomain domain, final Class<?> type) {
        // Each call makes a new Location, but java.util.logging returns the same logger for the
        // same name, so a level set on that name applies to every Location made for it. The domain
        // name is the parent of the logger name, so a level set on NET reaches all its classes
        // unless a class sets its own.
        return new Location(java.util.logging.Logger.getLogger(domain.name() + "." + type.getName()));
    }

    /**
     * Returns the location of a class, written to the logger named after the class.
     *
     * @param type the traced class
     * @return the location
     */
    public ILocation getLocation(final Class<?> type) {
        return new Location(java.util.logging.Logger.getLogger(type.getName()));
    }

    private Logger() {
    }

    /**
     * Formats and writes one record, naming the logger as its source.
     */
    private static void write(final java.util.logging.Logger logger, final Level level, final String prefix, final String pattern,
            final Object[] args, final Throwable thrown) {
        // With no arguments the pattern is written unformatted, so quotes and braces stay literal.
        // With arguments, the MessageFormat rules apply and a quote must be doubled.
        final String text = (args == null || args.length == 0) ? pattern : MessageFormat.format(pattern, args);
        // logp names the logger as the source class, so records show the traced class rather than
        // an inferred caller. The method stays null.
        logger.logp(level, logger.getName(), null, prefix + text, thrown);
    }

    /**
     * Indexed by the LocationSeverity ordinal: DEBUG, PATH, INFO, WARNING, ERROR. Keep the same
     * length and order as that enum.
     */
    private static final Level[] LOCATION_LEVELS = { Level.FINER, Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE };

    /**
     * Indexed by the CategorySeverity ordinal. ERROR and FATAL share SEVERE.
     */
    private static final Level[] CATEGORY_LEVELS = { Level.INFO, Level.WARNING, Level.SEVERE, Level.SEVERE };

    private static final Logger instance = new Logger();

    /**
     * Location backed by one java.util.logging logger.
     */
    private static final class Location implements ILocation, ILocation.LegacyLocation {

        private Location(final java.util.logging.Logger logger) {
            this.logger = logger;
        }

        @Override
        public boolean isWritable(final LocationSeverity severity) {
            return logger.isLoggable(LOCATION_LEVELS[severity.ordinal()]);
        }

        @Override
        public void debug(final String pattern, final Object[] args) {
            write(LocationSeverity.DEBUG, "", pattern, args, null);
        }

        @Override
        public void info(final String pattern, final Object[] args) {
            write(LocationSeverity.INFO, "", pattern, args, null);
        }

        @Override
        public void warning(final String pattern, final Object[] args) {
            write(LocationSeverity.WARNING, "", pattern, args, null);
        }

        @Override
        public void error(final String pattern, final Object[] args) {
            write(LocationSeverity.ERROR, "", pattern, args, null);
        }

        @Override
        public void catching(final String method, final Throwable throwable) {
            // Written at PATH, which maps to FINE, so it is dropped under the default INFO
            // configuration. Callers test isWritable(PATH) first.
            write(LocationSeverity.PATH, "", "Caught in " + method, null, throwable);
        }

        @Override
        public LegacyLocation getLegacyLocation() {
            return this;
        }

        @Override
        public void info(final String messageName, final String pattern, final Object[] args) {
            write(LocationSeverity.INFO, messageName + ": ", pattern, args, null);
        }

        /**
         * Writes at the level that {@link #isWritable} tests for the severity.
         */
        private void write(final LocationSeverity severity, final String prefix, final String pattern, final Object[] args,
                final Throwable thrown) {
            Logger.write(logger, LOCATION_LEVELS[severity.ordinal()], prefix, pattern, args, thrown);
        }

        private final java.util.logging.Logger logger;
    }

    /**
     * Category backed by one java.util.logging logger. A line starts with the message code, then
     * the message name when there is one, then the text with its arguments.
     */
    private static final class Category implements ICategory, ICategory.LegacyCategory {

        private Category(final java.util.logging.Logger logger) {
            this.logger = logger;
        }

        @Override
        public boolean isWritable(final CategorySeverity severity) {
            return logger.isLoggable(CATEGORY_LEVELS[severity.ordinal()]);
        }

        @Override
        public void error(final String messageCode, final String pattern, final Object[] args) {
            write(CategorySeverity.ERROR, messageCode + " ", pattern, args);
        }

        @Override
        public void fatal(final String messageCode, final String pattern, final Object[] args) {
            // Example: code C1 gives the line "C1 FATAL text". FATAL marks what the SEVERE level
            // alone does not tell apart from ERROR.
            write(CategorySeverity.FATAL, messageCode + " FATAL ", pattern, args);
        }

        @Override
        public LegacyCategory getLegacyCategory() {
            return this;
        }

        @Override
        public void info(final String messageName, final String messageCode, final String pattern, final Object[] args) {
            // Example: name Start with code C1 puts "C1 Start: " before the text.
            write(CategorySeverity.INFO, messageCode + " " + messageName + ": ", pattern, args);
        }

        @Override
        public void warning(final String messageName, final String messageCode, final String pattern, final Object[] args) {
            write(CategorySeverity.WARNING, messageCode + " " + messageName + ": ", pattern, args);
        }

        @Override
        public void error(final String messageName, final String messageCode, final String pattern, final Object[] args) {
            write(CategorySeverity.ERROR, messageCode + " " + messageName + ": ", pattern, args);
        }

        @Override
        public void fatal(final String messageName, final String messageCode, final String pattern, final Object[] args) {
            write(CategorySeverity.FATAL, messageCode + " FATAL " + messageName + ": ", pattern, args);
        }

        /**
         * Writes at the level that {@link #isWritable} tests for the severity.
         */
        private void write(final CategorySeverity severity, final String prefix, final String pattern, final Object[] args) {
            Logger.write(logger, CATEGORY_LEVELS[severity.ordinal()], prefix, pattern, args, null);
        }

        private final java.util.logging.Logger logger;
    }
}
