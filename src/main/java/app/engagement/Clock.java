package app.engagement;

/**
 * The time source of a session; SessionManager keeps it.
 */
public class Clock {
}
