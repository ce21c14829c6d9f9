/*
 * Static helpers write fixed, numbered network log entries through the SYS_NETWORK category. Each
 * helper first asks the category whether its severity is writable, and only then looks up the
 * message text for its id in the shared bundle and passes its two caller values as an argument
 * array. Some helpers go through getLegacyCategory and put a tag string before the id, while the
 * rest call the category directly with just the id.
 */
package com.cydatro.logging;

import java.math.BigDecimal;

public class MessageLogs
{
    /**
     * The count arrives as a BigDecimal and is passed unchanged as the second argument; the
     * message text is fetched with an empty argument array, so caller values travel only in the
     * separate Object array.
     */
    public static final void writeLog000013(String connectionFrom, BigDecimal maxSimultaneousConnectionCount)
    {
        if(Logger.SYS_NETWORK.isWritable(ICategory.CategorySeverity.ERROR))
            Logger.SYS_NETWORK.getLegacyCategory().error("CONNECTION_COUNT_EXCEEDED","SCC.infra.000013",resources.getMessage("SCC.infra.000013", new Object[0]),new Object[]{connectionFrom, maxSimultaneousConnectionCount});
    }

    /**
     * Unlike writeLog000013, this goes straight to the category with no tag, at the same ERROR
     * level.
     */
    public static final void writeLog000014(String connectionFrom, String reason)
    {
        if(Logger.SYS_NETWORK.isWritable(ICategory.CategorySeverity.ERROR))
            Logger.SYS_NETWORK.error("SCC.infra.000014",resources.getMessage("SCC.infra.000014", new Object[0]),new Object[]{connectionFrom, reason});
    }

    public static final void writeLog000015(String connectionFrom, String reason)
    {
        if(Logger.SYS_NETWORK.isWritable(ICategory.CategorySeverity.FATAL))
            Logger.SYS_NETWORK.fatal("SCC.infra.000015",resources.getMessage("SCC.infra.000015", new Object[0]),new Object[]{connectionFrom, reason});
    }

    public static final void writeLog000016(String connectionFrom, String reason)
    {
        if(Logger.SYS_NETWORK.isWritable(ICategory.CategorySeverity.ERROR))
            Logger.SYS_NETWORK.getLegacyCategory().error("BARBUS_CONNECTION_FAILURE","SCC.infra.000016",resources.getMessage("SCC.infra.000016", new Object[0]),new Object[]{connectionFrom, reason});
    }

    /**
     * Uses the same tag as writeLog000020 but is gated at INFO rather than WARNING, so the two are
     * enabled by separate severity checks.
     */
    public static final void writeLog000017(String connectionFrom, String reason)
    {
        if(Logger.SYS_NETWORK.isWritable(ICategory.CategorySeverity.INFO))
            Logger.SYS_NETWORK.getLegacyCategory().info("REQUEST_RUNTIME_ERROR","SCC.infra.000017",resources.getMessage("SCC.infra.000017", new Object[0]),new Object[]{connectionFrom, reason});
    }

    public static final void writeLog000018(String remoteAddress, String reason)
    {
        if(Logger.SYS_NETWORK.isWritable(ICategory.CategorySeverity.FATAL))
            Logger.SYS_NETWORK.getLegacyCategory().fatal("INCOMPATIBLE_PROTOCOL","SCC.infra.000018",resources.getMessage("SCC.infra.000018", new Object[0]),new Object[]{remoteAddress, reason});
    }

    /**
     * Shares tag and severity with writeLog000018; only the message id differs, so entries are
     * told apart by id.
     */
    public static final void writeLog000019(String remoteAddress, String reason)
    {
        if(Logger.SYS_NETWORK.isWritable(ICategory.CategorySeverity.FATAL))
            Logger.SYS_NETWORK.getLegacyCategory().fatal("INCOMPATIBLE_PROTOCOL","SCC.infra.000019",resources.getMessage("SCC.infra.000019", new Object[0]),new Object[]{remoteAddress, reason});
    }

    public static final void writeLog000020(String remoteAddress, String reason)
    {
        if(Logger.SYS_NETWORK.isWritable(ICategory.CategorySeverity.WARNING))
            Logger.SYS_NETWORK.getLegacyCategory().warning("REQUEST_RUNTIME_ERROR","SCC.infra.000020",resources.getMessage("SCC.infra.000020", new Object[0]),new Object[]{remoteAddress, reason});
    }

    public static final void writeLog000021(String remoteAddress, String reason)
    {
        if(Logger.SYS_NETWORK.isWritable(ICategory.CategorySeverity.FATAL))
            Logger.SYS_NETWORK.getLegacyCategory().fatal("IOEXCEPTION_ERROR","SCC.infra.000021",resources.getMessage("SCC.infra.000021", new Object[0]),new Object[]{remoteAddress, reason});
    }

    /**
     * Same tag and severity as writeLog000021, distinguished only by its message id.
     */
    public static final void writeLog000022(String remoteAddress, String reason)
    {
        if(Logger.SYS_NETWORK.isWritable(ICategory.CategorySeverity.FATAL))
            Logger.SYS_NETWORK.getLegacyCategory().fatal("IOEXCEPTION_ERROR","SCC.infra.000022",resources.getMessage("SCC.infra.000022", new Object[0]),new Object[]{remoteAddress, reason});
    }

    public static final void writeLog000023(String selectorThreadName, String reason)
    {
        if(Logger.SYS_NETWORK.isWritable(ICategory.CategorySeverity.FATAL))
            Logger.SYS_NETWORK.fatal("SCC.infra.000023",resources.getMessage("SCC.infra.000023", new Object[0]),new Object[]{selectorThreadName, reason});
    }

    /**
     * Static initialisation runs before any helper executes, so placing this field after the
     * methods is harmless; every helper reads its message text from it.
     */
    private static final LogResourceBundle resources = new LogResourceBundle("com.cydatro.logging.MessageLogs");
}
