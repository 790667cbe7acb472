package cat.aoc.scanner.bridge.service;

/** fabrica de objetos de escaneo */
public class ScanServiceFactory {
  /**
   * Single shared service; creating it lists the connected devices once.
   */
  private static IScanService instance = null;

  /** recupera el objeto de escaneo */
  public static synchronized IScanService getInstance() {
    if (instance == null) {
      // Created lazily under the class lock, so concurrent first calls get the same instance.
      instance = new ScanServiceImpl();
    }
    return instance;
  }

}
