package rs.lib.event;

/**
 * Base of the events that signals dispatch.
 */
public class Event {
}
