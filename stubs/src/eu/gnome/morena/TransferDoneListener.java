/*
 * Stand-in for the Morena scanner library (eu.gnome.morena), which Maven Central does not serve:
 * written from the bridge's calls, not the library's code. See WIAScanner and the README.
 */
package eu.gnome.morena;

import java.io.File;

/** receives the scanned pages, and the end of a transfer */
public interface TransferDoneListener {

  void transferDone(File imageFile);

  /** code 0: the feeder is empty */
  void transferFailed(int code, String message);
}
