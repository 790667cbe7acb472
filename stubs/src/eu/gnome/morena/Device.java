/*
 * Stand-in for the Morena scanner library (eu.gnome.morena), which Maven Central does not serve:
 * written from the bridge's calls, not the library's code. See WIAScanner and the README.
 */
package eu.gnome.morena;

/** a connected imaging device */
public interface Device {

  /** name of the temporary files that the next transfers write */
  void setFileName(String fileName);
}
