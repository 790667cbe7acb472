package cat.aoc.scanner.bridge.service;

import cat.aoc.scanner.bridge.CurrentScanJobHolder;
import cat.aoc.scanner.bridge.util.Latch;

import eu.gnome.morena.Configuration;
import eu.gnome.morena.Device;
import eu.gnome.morena.Manager;
import eu.gnome.morena.Scanner;
import eu.gnome.morena.wia.WIADevice;
import eu.gnome.morena.wia.WIAScanner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/** implementación del servicio de escaneo */
public class ScanServiceImpl implements IScanService {

  /** tamaños de pagina */
  private static final Map<String, int[]> SIZES = new HashMap<>();

  /** resoluciones de escaneo */
  private static final Map<Long, Integer> RESOLUTIONS;

  /** procesos de escaneo en curso por cliente */
  private static final Map<String, Thread> RUNNING_JOBS;

  public static final int W = 0;
  public static final int H = 1;

  public static final int A4 = 0;
  public static final int A3 = 1;
  public static final String DEFAULT_FORMAT = "A4";
  public static final Long DEFAULT_RESOLUTION = 300L;

  static {
    // inicializa los tamaños soportados. Los valores son A4, A3 y default
    SIZES.put(null, new int[] {827, 1170});
    SIZES.put("A4", new int[] {827, 1170});
    SIZES.put("A3", new int[] {1170, 1654});

    // inicializa las resoluciones soportadas
    RESOLUTIONS = new HashMap<>();
    // A null resolution is accepted and scanned at 300 dpi.
    RESOLUTIONS.put(null, 300);
    RESOLUTIONS.put(100L, 100);
    RESOLUTIONS.put(200L, 200);
    RESOLUTIONS.put(300L, 300);

    // inicializa map de procesos activos
    RUNNING_JOBS = Collections.synchronizedMap(new HashMap<>());
  }

  /** listado de dispositivos de escaneo encontrados */
  private Map<String, Object> connectedDevices = null;

  /** dispositivo de escaneo actualmente activo en la aplicacion */
  private Map<String, String> currentlyActiveDevice = null;

  /** crea un nuevo objeto de escaneo */
  public ScanServiceImpl() {
    Configuration.setLogLevel(Level.INFO);
    scanDevices();
  }

  /** escanea los dispositivos conectados y recupera su información */
  private void scanDevices() {
    connectedDevices = new HashMap<>();

    Manager manager = Manager.getInstance();
    try {
      List<? extends Device> devices = manager.listDevices();

      for (Device device : devices) {
        if (device instanceof WIADevice) {
          WIAScanner wiaDevice = (WIAScanner) device;
          Map<String, String> listedDevice = new HashMap<>();
          listedDevice.put("UID", wiaDevice.getUID());
          listedDevice.put("feeder", String.valueOf(wiaDevice.getFeederFunctionalUnit()));
          listedDevice.put("flatbed", String.valueOf(wiaDevice.getFlatbedFunctionalUnit()));
          listedDevice.put("currentUnit", String.valueOf(wiaDevice.getFunctionalUnit()));
          listedDevice.put("duplexCapable", String.valueOf(wiaDevice.isDuplexSupported()));
          listedDevice.put("pageCount", String.valueOf(wiaDevice.getPgcount()));
          listedDevice.put("name", wiaDevice.toString());

          connectedDevices.put(wiaDevice.getUID(), listedDevice);
          // The first WIA device found becomes the active one by default.
          if (connectedDevices.size() == 1) {
            currentlyActiveDevice = listedDevice;
          }
        }
      }
    } catch (Exception ex) {
      // Any listing error is reported as a failure to load the scanner list; the cause is not
      // kept.
      throw new IllegalStateException("No s'ha pogut carregar la llista de scanners connectats");
    } finally {
      try {
        // The manager is closed after every listing, successful or not.
        if (manager != null) manager.close();
      } catch (Exception ex) {
      }
    }
  }

  /** Escanea el documento */
  @Override
  public void scanDocument(
      final String deviceName, final Long resolution, final String format, final String clientId)
      throws Exception {

    // indica si hay que generar mas informacion de log
    if ("true".equalsIgnoreCase(System.getProperty("morena.debug"))) {
      Configuration.setLogLevel(Level.ALL);
    }

    // valida la resolucion
    if (!RESOLUTIONS.containsKey(resolution)) {
      throw new Exception("Nom\ufffds es suporta com a resoluci\ufffd d'escaneig 100dpi, 200dpi o 300dpi");
    }

    // valida el tamaño
    if (!SIZES.containsKey(format)) {
      throw new Exception("Nom\ufffds es suporta com a formats d'escaneig A4 i A3");
    }

    // dispositivo activo en el momento de lanzar el trabajo
    final Map<String, String> jobDevice = currentlyActiveDevice;

    final Latch latch = new Latch();
    final ScanJob scanJob = new ScanJob(clientId, latch);

    Thread job =
        new Thread() {
          @Override
          public void run() {
            Manager manager = Manager.getInstance();
            try {
              // Recupera el dispositivo de escaneo seleccionado
              Device selectedDevice = selectDevice(manager);
              if (selectedDevice != null && selectedDevice instanceof Scanner) {
                CurrentScanJobHolder.setCurrentScanJob(scanJob);
                Scanner scanner = (Scanner) selectedDevice;
                // modo de color 16
                scanner.setMode(16);
                scanner.setResolution(RESOLUTIONS.get(resolution));

                System.out.println(
                    "Àrea d'escaneig establerta a : ["
                        + 0
                        + ", "
                        + 0
                        + "]x["
                        + ((SIZES.get(format)[W]) * RESOLUTIONS.get(resolution) / 100)
                        + ", "
                        + ((SIZES.get(format)[H]) * RESOLUTIONS.get(resolution) / 100)
                        + "]");
                // Frame size in pixels is hundredths of an inch times dpi over 100, e.g. A4 at 300
                // dpi: 827*300/100 = 2481 by 1170*300/100 = 3510.
                scanner.setFrame(
                    0,
                    0,
                    (SIZES.get(format)[W] * RESOLUTIONS.get(resolution) / 100),
                    (SIZES.get(format)[H] * RESOLUTIONS.get(resolution) / 100));
                int feederUnit = scanner.getFeederFunctionalUnit();
                int flatbedUnit = scanner.getFlatbedFunctionalUnit();
                int selectedUnit = -1;
                // usa la unidad configurada en el dispositivo del trabajo
                if (jobDevice != null) {
                  try {
                    // A missing or non-numeric unit leaves -1 and falls back to the feeder, or the
                    // flatbed if there is none.
                    selectedUnit = Integer.parseInt(jobDevice.get("currentUnit"));
                  } catch (NumberFormatException ex) {
                  }
                }
                if (selectedUnit == -1) {
                  selectedUnit = (feederUnit > -1 ? feederUnit : flatbedUnit);
                }

                System.out.println("Feeder unit slot  : " + feederUnit);
                System.out.println("Flatbed unit slot : " + flatbedUnit);
                System.out.println("Selected unit slot : " + selectedUnit);
                try {
                  // The feeder branch is checked first, so if both units share a value the feeder
                  // is used.
                  if (selectedUnit == feederUnit) {
                    System.out.println("Iniciant escaneig a scanner de tipus 'Feeder'");
                    scanJob.setType(ScanJobType.FEEDER);
                    // activa el escaneo a dos caras si esta soportado
                    if (scanner.isDuplexSupported()) {
                      scanner.setDuplexEnabled(true);
                    }

                    while (scanJob.hasMoreImages()) {
                      // The transfer starts inside the monitor so a notify from transferFailed
                      // cannot be missed before wait().
                      synchronized (scanJob) {
                        // A timestamped file name keeps each page's temporary file distinct.
                        selectedDevice.setFileName("mi_" + System.currentTimeMillis());
                        // startTransfer es asincrono luego tras realizarlo se queda parado
                        // esperando el hilo a ser notificado por el 'transferFailed'
                        scanner.startTransfer(scanJob, feederUnit);
                        scanJob.wait();
                      }
                    }
                  } else if (selectedUnit == flatbedUnit) {
                    System.out.println("Iniciant escaneig a scanner de tipus 'Flatbed'");
                    scanJob.setType(ScanJobType.FLATBED);
                    // locks the latch to prevent returning the result before the scan is over
                    latch.locked();
                    // startTransfer es asincrono por eso se bloquea el latch
                    scanner.startTransfer(scanJob);
                    // awaits for latch to be unlocked
                    latch.await();
                    System.out.println("Enviant senyal de finalització de document");
                    scanJob.manuallyEndScanJob();
                  }
                } catch (InterruptedException ie) {
                  // el proceso ha sido interrumpido por el stop, que ya ha
                  // desbloqueado el latch; se finaliza la ejecucion
                } catch (Exception ex) {
                  ex.printStackTrace();
                } finally {
                  // The holder is cleared however the scan ends.
                  CurrentScanJobHolder.reset();
                }
              } else {
                // Reports no scanner to the client as a page failure, since code 22 is not 0.
                scanJob.transferFailed(22, "No hi ha cap scanner connectat");
              }
            } finally {
              try {
                if (manager != null) manager.close();
              } catch (Exception ex) {
              }
            }
            System.out.println("Scan thread terminated");
            // Removed on every exit path, so a finished job cannot be interrupted by a later stop.
            RUNNING_JOBS.remove(clientId);
          }
        };
    job.setName("Document scan thread");
    // Registered before start, so the job's own removal always comes after it.
    RUNNING_JOBS.put(scanJob.getClientId(), job);
    // inicia el proceso de escaneo
    job.start();
  }

  @Override
  public synchronized void stopScanDocument() {
    ScanJob scanJob = CurrentScanJobHolder.getCurrentScanJob();
    // The scan may have ended since the caller checked for it.
    if (scanJob == null) {
      throw new IllegalStateException("No hi ha cap escaneig en curs");
    }
    scanJob.kill();
    // interrumpe el proceso de escaneo si sigue ejecutándose
    Thread job = RUNNING_JOBS.get(scanJob.getClientId());
    if (job != null) {
      job.interrupt();
    }
    CurrentScanJobHolder.reset();
  }

  /** selecciona el dispositivo de escaneo */
  @Override
  public Device selectDevice(Manager manager) {
    List<? extends Device> devices = manager.listDevices();

    if (devices.size() > 0) {
      if (currentlyActiveDevice != null && currentlyActiveDevice.get("name") != null) {
        String deviceName = currentlyActiveDevice.get("name");
        for (Device dev : devices) {
          System.err.println("connected device " + dev);
          // Matched by prefix because the stored name is the device's toString text.
          if (dev.toString().startsWith(deviceName)) {
            System.err.println("device selected = " + dev);
            return dev;
          }
        }
      }
      System.err.println("default device selected = " + devices.get(0));
      // Falls back to the first listed device when no active device matches.
      return devices.get(0);
    }

    System.err.println("no devices connected");

    return null;
  }

  /** recupera la lista de dispositivos de escaneo conectados */
  @Override
  public Map<String, Object> getDeviceInfo() {
    return connectedDevices;
  }

  /** @return the currentlyActiveDevice */
  @Override
  public Map<String, String> getCurrentlyActiveDevice() {
    return currentlyActiveDevice;
  }

  /** @param currentlyActiveDevice the currentlyActiveDevice to set */
  @Override
  public void setCurrentlyActiveDevice(Map<String, String> currentlyActiveDevice) {
    this.currentlyActiveDevice = currentlyActiveDevice;
  }
}
