/*
 * Empty interface declaring no members, usable only as a type marker.
 */
package app.clipboard2;

public interface PickerMarker {
}
