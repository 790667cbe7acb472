/*
 * Stand-in for the Morena scanner library (eu.gnome.morena), which Maven Central does not serve:
 * written from the bridge's calls, not the library's code. See the README.
 */
package eu.gnome.morena.wia;

import eu.gnome.morena.Scanner;
import eu.gnome.morena.TransferDoneListener;
import eu.gnome.morena.TransferListener;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * A WIA scanner made of a folder: its image files, in name order, are the sheets loaded in it. It
 * has a flatbed and a feeder, the feeder being its current unit, and a sheet takes about a second.
 */
public class WIAScanner implements WIADevice, Scanner {

  private static final int FLATBED_UNIT = 0;
  private static final int FEEDER_UNIT = 1;

  /** transferFailed codes */
  private static final int FEEDER_EMPTY = 0;
  private static final int UNREADABLE_SHEET = 1;

  private static final int PROGRESS_STEPS = 10;
  private static final long SHEET_MILLIS = 1000;

  private final File folder;

  private final File[] sheets;

  /** sheets the feeder has taken so far */
  private int fedSheets = 0;

  private String fileName = "scan";

  private Rectangle frame = new Rectangle(0, 0, 827, 1170);

  public WIAScanner(File folder) {
    this.folder = folder;
    sheets = folder.listFiles(File::isFile);
    Arrays.sort(sheets);
  }

  /** the scanner's name */
  @Override
  public String toString() {
    return folder.getName();
  }

  public String getUID() {
    return folder.getAbsolutePath();
  }

  public int getFunctionalUnit() {
    return FEEDER_UNIT;
  }

  public int getPgcount() {
    return sheets.length;
  }

  @Override
  public int getFeederFunctionalUnit() {
    return FEEDER_UNIT;
  }

  @Override
  public int getFlatbedFunctionalUnit() {
    return FLATBED_UNIT;
  }

  @Override
  public boolean isDuplexSupported() {
    return false;
  }

  /** the sheets are one-sided */
  @Override
  public void setDuplexEnabled(boolean enabled) {}

  /** pages are always scanned in colour */
  @Override
  public void setMode(int mode) {}

  /** the frame already gives the page size in pixels at this resolution */
  @Override
  public void setResolution(int dpi) {}

  @Override
  public void setFrame(int x, int y, int width, int height) {
    frame = new Rectangle(x, y, width, height);
  }

  @Override
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  @Override
  public void startTransfer(TransferDoneListener listener) {
    startTransfer(listener, FLATBED_UNIT);
  }

  /**
   * The feeder delivers the sheets not yet fed, then reports code 0; the flatbed delivers its
   * first sheet, or a blank page when it holds none.
   */
  @Override
  public void startTransfer(final TransferDoneListener listener, final int functionalUnit) {
    new Thread("Stand-in scanner transfer") {
      @Override
      public void run() {
        try {
          if (functionalUnit != FEEDER_UNIT) {
            scan(listener, sheets.length > 0 ? sheets[0] : null);
            return;
          }
          while (fedSheets < sheets.length) {
            scan(listener, sheets[fedSheets++]);
          }
          listener.transferFailed(FEEDER_EMPTY, "The feeder is empty");
        } catch (Exception e) {
          listener.transferFailed(UNREADABLE_SHEET, e.getMessage());
        }
      }
    }.start();
  }

  /** scans the frame with the sheet drawn into it, null being a blank page */
  private void scan(TransferDoneListener listener, File sheet) throws Exception {
    BufferedImage page = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    try {
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, frame.width, frame.height);
      if (sheet != null) {
        BufferedImage image = ImageIO.read(sheet);
        if (image == null) {
          throw new IOException("Unreadable sheet " + sheet.getName());
        }
        // the sheet covers the bed up to the frame's far corner
        g.drawImage(image, -frame.x, -frame.y, frame.x + frame.width, frame.y + frame.height, null);
      }
    } finally {
      g.dispose();
    }
    for (int step = 1; step <= PROGRESS_STEPS; step++) {
      Thread.sleep(SHEET_MILLIS / PROGRESS_STEPS);
      if (listener instanceof TransferListener) {
        ((TransferListener) listener).transferProgress(100 * step / PROGRESS_STEPS);
      }
    }
    File imageFile = File.createTempFile(fileName, ".bmp");
    ImageIO.write(page, "bmp", imageFile);
    listener.transferDone(imageFile);
  }
}
