package yo.host.background;

/**
 * Holder of the host's background tasks; none is scheduled in this build.
 */
public class BackgroundTasks {
}
