package rs.lib.gl;

/**
 * The root of a renderer's display tree.
 */
public class Stage extends Container {
}
