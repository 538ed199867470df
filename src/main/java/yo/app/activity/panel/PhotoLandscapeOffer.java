/*
 * Shows a translated panel about new photo landscapes. Its Open button asks the fragment, reached
 * through the controller, to open the landscape organizer.
 */
package yo.app.activity.panel;

import rs.lib.locale.Translator;

/**
 * Tells about new photo landscapes; the action opens the landscape organizer showing them.
 */
public class PhotoLandscapeOffer {
    public boolean fromNotification;
    private final PanelsController controller;

    public PhotoLandscapeOffer(PanelsController controller) {
        this.controller = controller;
    }

    public void open() {
        controller.openPanel(Translator.translate("Photo landscapes"), Translator.translate("New photo landscapes are available for your location"),
                Translator.translate("Open"), new Runnable() {
                    public void run() {
                        // The fragment is fetched when the button is pressed, not when the panel
                        // opens.
                        controller.getFragment().openLandscapeOrganizer(true);
                    }
                });
    }
}
