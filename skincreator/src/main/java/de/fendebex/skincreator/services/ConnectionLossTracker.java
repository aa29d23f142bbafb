package de.fendebex.skincreator.services;

import java.util.concurrent.TimeUnit;

/**
 * Tracks how long a backend connection has been lost so that an alert is only
 * signalled once the loss has lasted longer than a threshold, and at most once
 * per cooldown.
 *
 * <p>Timestamps are plain {@code long} milliseconds passed in by the caller.
 */
final class ConnectionLossTracker {
    static final long DEFAULT_THRESHOLD = TimeUnit.MINUTES.toMillis(2);
    static final long DEFAULT_COOLDOWN = TimeUnit.MINUTES.toMillis(10);

    private final long threshold;
    private final long cooldown;
    /**
     * -1 means "no active loss" and "not yet notified", so timestamps are expected to be
     * non-negative.
     */
    private long lossStart = -1;
    private long lastNotify = -1;

    ConnectionLossTracker(long threshold, long cooldown) {
        this.threshold = threshold;
        this.cooldown = cooldown;
    }

    /**
     * Whether an alert should be sent now, marking it sent if so. Returns true
     * only when the loss has lasted at least the threshold AND at least the
     * cooldown has passed since the previous alert.
     */
    synchronized boolean shouldNotify(long now) {
        // The first call starts the loss clock, so the threshold counts from the first check, not
        // from the disconnect. With the defaults, calls at 0, 1, 2, 5 and 12 minutes return false,
        // false, true, false, true.
        if (lossStart < 0) {
            lossStart = now;
        }
        if (now - lossStart < threshold) {
            return false;
        }
        if (lastNotify >= 0 && now - lastNotify < cooldown) {
            return false;
        }
        lastNotify = now;
        return true;
    }

    /** How long the connection has currently been lost, or 0 if it is not lost. */
    synchronized long getLossDuration(long now) {
        return lossStart < 0 ? 0L : now - lossStart;
    }

    /**
     * Clears the loss state on reconnect and returns how long it lasted, or -1
     * if there was no active loss.
     */
    synchronized long stopLoss(long now) {
        long duration = lossStart < 0 ? -1L : now - lossStart;
        // Both fields are reset, so a new loss waits the full threshold again and is not held back
        // by the old cooldown.
        lossStart = -1;
        lastNotify = -1;
        return duration;
    }
}
