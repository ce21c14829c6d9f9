package com.cydatro.garbage;

/**
 * An item that the {@link GarbageService} discards once its expiration date has passed.
 */
public interface IExpirable {

    /**
     * Called once by the garbage service when the expiration date has passed.
     */
    void garbage();

    /**
     * Returns the expiration date, on the {@link System#nanoTime()} scale.
     *
     * @return the expiration date in nanoseconds
     */
    long getExpirationDateInNanos();
}
