/*
 * A process-wide singleton, created lazily under the class lock, that stores the favorite
 * landscapes handed to it.
 */
package yo.lib.stage.landscape;

import yo.lib.model.landscape.FavoriteLandscapes;

/**
 * Landscape services of the app; holds the user's favorite landscapes.
 */
public class LandscapeManager {
    private static LandscapeManager instance;
    private FavoriteLandscapes favoriteLandscapes;

    public static synchronized LandscapeManager geti() {
        if (instance == null) instance = new LandscapeManager();
        return instance;
    }

    public void setFavoriteLandscapes(FavoriteLandscapes favoriteLandscapes) {
        // Only the reference is kept, so later changes to that object are seen here.
        this.favoriteLandscapes = favoriteLandscapes;
    }
}
