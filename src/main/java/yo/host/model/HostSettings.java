/*
 * isAdsEnabled() always returns true, and start() only logs that value.
 */
package yo.host.model;

import rs.lib.RsDebug;

/**
 * Host-wide settings. Ads are on in this build; nothing switches them off here.
 */
public class HostSettings {
    public void start() {
        RsDebug.log("HostSettings.start(), adsEnabled=" + isAdsEnabled());
    }

    public boolean isAdsEnabled() {
        return true;
    }
}
