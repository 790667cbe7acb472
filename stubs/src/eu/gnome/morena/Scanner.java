/*
 * Stand-in for the Morena scanner library (eu.gnome.morena), which Maven Central does not serve:
 * written from the bridge's calls, not the library's code. See WIAScanner and the README.
 */
package eu.gnome.morena;

/** a device that scans sheets, from its flatbed or its feeder */
public interface Scanner extends Device {

  void setMode(int mode);

  void setResolution(int dpi);

  /** the scanned area, in pixels */
  void setFrame(int x, int y, int width, int height);

  int getFeederFunctionalUnit();

  int getFlatbedFunctionalUnit();

  boolean isDuplexSupported();

  void setDuplexEnabled(boolean enabled);

  /** scans from the flatbed; returns at once and reports to the listener from another thread */
  void startTransfer(TransferDoneListener listener);

  /** scans from that functional unit; returns at once and reports to the listener from another thread */
  void startTransfer(TransferDoneListener listener, int functionalUnit);
}
