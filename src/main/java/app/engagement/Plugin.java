/*
 * Marker interface with no members; the editor module only holds a reference of this type.
 */
package app.engagement;

public interface Plugin {
}
