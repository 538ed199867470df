/*
 * Holds a fixed platform capability flag whose value is always true.
 */
package rs.lib.util;

public class Platform {
    /**
     * Scheduled jobs are available; constant for the life of the process.
     */
    public static final boolean supportsJobs = true;
}
