package cat.aoc.scanner.bridge.service;

import eu.gnome.morena.Device;
import eu.gnome.morena.Manager;

import java.util.Map;

public interface IScanService {

  /** realiza el escaneo del documento con los parametros indicados */
  void scanDocument(String deviceName, Long resolution, String format, String clientId) throws Exception;

  /** selecciona el dispositivo de escaneo */
  Device selectDevice(Manager manager);

  /**
   * Stops the job registered through CurrentScanJobHolder and interrupts its scan thread.
   */
  void stopScanDocument();

  /** recupera la lista de dispositivos de escaneo conectados */
  Map<String, Object> getDeviceInfo();

  /**
   * Returns the device map whose "name" and "currentUnit" entries drive the next scan.
   */
  Map<String, String> getCurrentlyActiveDevice();

  void setCurrentlyActiveDevice(Map<String, String> scannerDevice);

}
