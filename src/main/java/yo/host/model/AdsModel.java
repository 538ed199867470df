/*
 * Ads are on only when the static noAds switch is off and the settings allow them.
 */
package yo.host.model;

/**
 * Whether ads may be shown, e.g. to unlock a landscape.
 */
public class AdsModel {
    private final HostSettings settings;

    public AdsModel(HostSettings settings) {
        this.settings = settings;
    }

    public boolean isEnabled() {
        return !HostModel.noAds && settings.isAdsEnabled();
    }
}
