/*
 * Marker interface with no members; ActivityHolder implements it.
 */
package app.exit;

public interface ActivityProvider {
}
