/*
 * Stand-in for the Morena scanner library (eu.gnome.morena), which Maven Central does not serve:
 * written from the bridge's calls, not the library's code. See WIAScanner and the README.
 */
package eu.gnome.morena;

/** receives the progress of each page, in percent */
public interface TransferListener {

  void transferProgress(int percent);
}
