/*
 * Stand-in for the Morena scanner library (eu.gnome.morena), which Maven Central does not serve:
 * written from the bridge's calls, not the library's code. See WIAScanner and the README.
 */
package eu.gnome.morena;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** library settings */
public class Configuration {

  /** device name patterns forced to a type, true for a scanner */
  private static final Map<String, Boolean> DEVICE_TYPES = new LinkedHashMap<>();

  public static void setLogLevel(Level level) {
    Logger.getLogger("eu.gnome.morena").setLevel(level);
  }

  public static synchronized void addDeviceType(String deviceNamePattern, boolean scanner) {
    DEVICE_TYPES.put(deviceNamePattern, scanner);
  }
}
