/*
 * Checks that a bundled message is written as its code, its text and the filled-in arguments,
 * caught by a handler on the root java.util.logging logger, and that a location's writability
 * follows the level of the logger named HB. Both tests undo their changes to global logger state
 * in finally blocks.
 */
package com.cydatro.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydatro.hmi.TestSupport.LogCapture;

import java.util.logging.Level;

import org.junit.Test;

/**
 * Lines written from the message bundle, and tracing switched by java.util.logging levels.
 */
public class MessageLogsTest {

    @Test
    public void lineCarriesCodeTextAndArguments() throws Exception {
        final LogCapture log = new LogCapture("SCC.infra.000014");
        // Records from child loggers propagate to root handlers, so the capture sees the line
        // wherever it is logged.
        java.util.logging.Logger.getLogger("").addHandler(log);
        try {
            MessageLogs.writeLog000014("127.0.0.1", "too many files");
            assertEquals("SCC.infra.000014 The connection from 127.0.0.1 cannot be accepted. Reason: too many files", log.await());
        } finally {
            java.util.logging.Logger.getLogger("").removeHandler(log);
        }
    }

    @Test
    public void locationIsWritableAsTheLoggerLevelAllows() {
        final java.util.logging.Logger domain = java.util.logging.Logger.getLogger("HB");
        final ILocation location = Logger.getLogger().getLocation(CoreTracingDomain.HB, MessageLogsTest.class);
        try {
            assertTrue(location.isWritable(ILocation.LocationSeverity.INFO));
            assertFalse(location.isWritable(ILocation.LocationSeverity.PATH));
            // FINE opens PATH but still keeps DEBUG closed.
            domain.setLevel(Level.FINE);
            assertTrue(location.isWritable(ILocation.LocationSeverity.PATH));
            assertFalse(location.isWritable(ILocation.LocationSeverity.DEBUG));
            domain.setLevel(Level.SEVERE);
            assertFalse(location.isWritable(ILocation.LocationSeverity.WARNING));
            assertTrue(location.isWritable(ILocation.LocationSeverity.ERROR));
        } finally {
            // A null level makes HB inherit its parent's level again.
            domain.setLevel(null);
        }
    }
}
