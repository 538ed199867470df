/*
 * Takes the parameter bundle the photo editor returns and applies nothing: a null bundle is
 * ignored, and every key in it is logged as unknown.
 */
package yo.host.model.options;

import android.os.Bundle;

import rs.lib.RsDebug;

/**
 * Applies the landscape parameters the photo editor returns. The plain editor sets none, so the
 * keys it may send are only logged.
 */
public class LandscapeParamsApplier {
    public void apply(Bundle params) {
        if (params == null) return;
        for (String key : params.keySet()) RsDebug.log("LandscapeParamsApplier: unknown param " + key);
    }
}
