/*
 * Builds a FrameLayout that holds the dashboard's text view and hands out that same layout both as
 * the screen view and as the controls. init() resolves the selected location, stores its id in the
 * stage model, shows its name and requests its current weather. The weather manager reports the
 * result to its listeners, such as the ongoing notification. The size and the game are plain
 * holders that callers set and clear.
 */
package yo.app.view.screen;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import yo.app.game.Game;
import yo.app.view.dashboard.Dashboard;
import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

/**
 * The main screen, a plain view in place of the stage the renderer would draw: the dashboard over a
 * surface that takes the user's input (the controls).
 */
public class MainScreen {

    /**
     * What the stage shows: the location.
     */
    public static class StageModel {
        public String locationId;
    }

    /**
     * Owns one stage model for its whole lifetime, so every caller of getStageModel() shares the
     * same object.
     */
    public static class StageView {
        private final StageModel model = new StageModel();

        public StageModel getStageModel() {
            return model;
        }
    }

    public final StageView stageView = new StageView();
    private final FrameLayout view;
    private final Dashboard dashboard;
    private Game game;
    private int width;
    private int height;

    public MainScreen(Context context) {
        view = new FrameLayout(context);
        dashboard = new Dashboard(context);
        view.addView(dashboard.view);
    }

    /**
     * Shows the selected location and asks for its current weather.
     */
    public void init() {
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        String selectedId = lm.getSelectedId();
        // With no selection nothing changes: the stage model keeps its old id and the dashboard
        // its old text.
        if (selectedId == null) return;
        // Aliases are resolved first, so the model, the name lookup and the weather request all
        // use the same real id.
        String id = lm.resolveId(selectedId);
        stageView.getStageModel().locationId = id;
        LocationInfo info = LocationInfoCollection.geti().get(id);
        // Falls back to showing the raw id when no location info is stored.
        dashboard.view.setText(info != null ? info.getServerInfo().getName() : id);
        WeatherManager.geti().requestWeather(new WeatherRequest(id, "current"));
    }

    public View getView() {
        return view;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public View getControls() {
        // This is the same layout as getView(), so input anywhere on the screen reaches the
        // controls.
        return view;
    }

    public Dashboard getDashboard() {
        return dashboard;
    }

    public void setGame(Game game) {
        this.game = game;
    }

    public Game getGame() {
        return game;
    }

    public void removeGame() {
        game = null;
    }
}
