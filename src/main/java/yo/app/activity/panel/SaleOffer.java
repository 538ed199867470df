/*
 * Shows a fixed, translated sale announcement through PanelsController; the null action and
 * callback leave it with only an OK button.
 */
package yo.app.activity.panel;

import rs.lib.locale.Translator;

/**
 * Announces a sale.
 */
public class SaleOffer {
    public boolean fromNotification;
    private final PanelsController controller;

    public SaleOffer(PanelsController controller) {
        this.controller = controller;
    }

    public void open() {
        controller.openPanel(Translator.translate("Sale"), Translator.translate("The full version is on sale now"), null, null);
    }
}
