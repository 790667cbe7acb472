/*
 * Stand-in for the Morena scanner library (eu.gnome.morena), which Maven Central does not serve:
 * written from the bridge's calls, not the library's code. See WIAScanner and the README.
 */
package eu.gnome.morena.wia;

import eu.gnome.morena.Device;

/** a device reached through WIA */
public interface WIADevice extends Device {}
