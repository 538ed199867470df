/*
 * Shows a fixed, translated Easter egg hunt panel through the shared PanelsController.
 */
package yo.app.activity.panel;

import rs.lib.locale.Translator;

/**
 * Invites the user to the Easter egg hunt.
 */
public class EasterEggHuntOffer {
    public boolean fromNotification;
    private final PanelsController controller;

    public EasterEggHuntOffer(PanelsController controller) {
        this.controller = controller;
    }

    /**
     * A null action and a null callback make openPanel build a dialog with only an OK button and
     * no Cancel.
     */
    public void open() {
        controller.openPanel(Translator.translate("Easter Egg Hunt"), Translator.translate("Find the eggs hidden in the landscape"), null, null);
    }
}
