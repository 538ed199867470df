/*
 * The fields are static, so every reader sees the one value the Host constructor set.
 */
package yo.host.model;

/**
 * Build flavour of the host, set in the Host constructor.
 */
public class HostConfig {
    public static boolean release;
    public static HostModel.Store store;
}
