/*
 * dispose() has an empty body, so calling it any number of times does nothing.
 */
package yo.host.controller;

/**
 * The host's controller attached to the main screen through AdController.setHostController();
 * AdController disposes it with itself. It holds no resources in this build.
 */
public class HostController {

    public void dispose() {
    }
}
