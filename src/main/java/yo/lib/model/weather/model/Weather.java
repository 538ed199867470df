package yo.lib.model.weather.model;

/**
 * The weather shown for a location; Host keeps one in debug builds. It holds nothing yet.
 */
public class Weather {
}
