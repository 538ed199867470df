/*
 * A global flag with no other state; any code may read or set it.
 */
package yo.lib.skyeraser.core;

/**
 * Debug switch of the photo editor.
 */
public class SkyEraserDebug {
    public static boolean enabled;
}
