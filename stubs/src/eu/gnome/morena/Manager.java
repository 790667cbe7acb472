/*
 * Stand-in for the Morena scanner library (eu.gnome.morena), which Maven Central does not serve:
 * written from the bridge's calls, not the library's code. See WIAScanner and the README.
 */
package eu.gnome.morena;

import eu.gnome.morena.wia.WIAScanner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the connected scanners: one per sub-folder of the folder that the system property
 * scanner.standin.dir names (default stubs/scanners).
 */
public class Manager {

  private static final Manager INSTANCE = new Manager();

  public static Manager getInstance() {
    return INSTANCE;
  }

  public List<? extends Device> listDevices() {
    File[] folders =
        new File(System.getProperty("scanner.standin.dir", "stubs/scanners")).listFiles(File::isDirectory);
    List<WIAScanner> devices = new ArrayList<>();
    if (folders != null) {
      Arrays.sort(folders);
      for (File folder : folders) {
        devices.add(new WIAScanner(folder));
      }
    }
    return devices;
  }

  /** nothing is held open between listings */
  public void close() {}
}
