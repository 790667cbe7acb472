package cat.aoc.scanner.bridge.service;

/** tipos de fuente de escaneo posibles */
public enum ScanJobType {
  /**
   * The feeder loop repeats transfers until transferFailed reports no more pages.
   */
  FEEDER,
  FLATBED
}
