package com.cydatro.logging;

/**
 * Tracing domains. Each domain prefixes the names of the java.util.logging loggers of its
 * locations, so the tracing of a whole domain is switched by one logger level, for example
 * <code>NET.level = FINE</code>.
 */
public enum CoreTracingDomain {

    /** Network layer: connections, clients, servers and multicast discovery. */
    NET,

    /** Heartbeat monitoring of the clients. */
    HB
}
