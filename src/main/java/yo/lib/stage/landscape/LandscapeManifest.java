/*
 * An immutable name holder; the gallery loader fills it with a landscape's folder name.
 */
package yo.lib.stage.landscape;

/**
 * Description of a landscape; the name is a translation key.
 */
public class LandscapeManifest {
    private final String name;

    public LandscapeManifest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
