package cat.aoc.scanner.bridge.service;

import cat.aoc.scanner.bridge.CommandSender;
import cat.aoc.scanner.bridge.items.BinarySendCommand;
import cat.aoc.scanner.bridge.items.Command;
import cat.aoc.scanner.bridge.items.EmptyFeederCommand;
import cat.aoc.scanner.bridge.items.PageFailureCommand;
import cat.aoc.scanner.bridge.items.PageReadyCommand;
import cat.aoc.scanner.bridge.items.ProgressCommand;
import cat.aoc.scanner.bridge.util.Latch;

import eu.gnome.morena.TransferDoneListener;
import eu.gnome.morena.TransferListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** ejecuta el trabajo de escaneo */
public class ScanJob implements TransferDoneListener, TransferListener {

  /** identificador del cliente */
  private String clientId;

  /** para indicar si ya se ha enviado el comando de transferencia completa */
  private boolean transferDoneCommandExecuted;

  /** indica si hay mas documentos que escanear en el alimentador */
  private boolean hasMoreImages;

  /** object para sincronizar escaneo e impresion de resultado */
  private Latch latch;

  private ScanJobType type;

  private boolean killed;

  /**
   * Crea a nuevo objeto de trabajo de escaneo
   *
   * @param clientId identificador del cliente
   * @param latch object de sincronizacion
   */
  public ScanJob(String clientId, Latch latch) {
    this.latch = latch;
    this.clientId = clientId;
    transferDoneCommandExecuted = false;
    hasMoreImages = true;
    killed = false;
  }

  public String getClientId() {
    return clientId;
  }

  /** actualiza el progreso de la transferencia */
  public void transferProgress(int nComplete) {
    if (!killed) {
      Command command = new ProgressCommand(clientId, nComplete);
      CommandSender.sendCommand(command);
    }
  }

  /** la transferencia ha finalizado correctamente */
  public void transferDone(final File imageFile) {
    // Set before the killed check so a later transferFailed treats this page as delivered, not as
    // an empty feeder.
    transferDoneCommandExecuted = true;
    if (!killed) {
      CommandSender.sendCommand(new PageReadyCommand(clientId));

      try {
        // lee imagen a partir del archivo
        BufferedImage img = ImageIO.read(imageFile);
        // convierte imagen a byte[] mediante stream de memoria
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", baos);
        // envia los bytes
        Command command = new BinarySendCommand(clientId, ByteBuffer.wrap(baos.toByteArray()));
        CommandSender.sendCommand(command);
      } catch (Exception e) {
        // el error se notifica al cliente, que ya espera la pagina; el archivo se borra igualmente
        CommandSender.sendCommand(new PageFailureCommand(clientId, "No s'ha pogut llegir la imatge escanejada"));
      } finally {
        // finalmente en ambos casos intenta borrar el archivo
        imageFile.delete();
        // Only flatbed jobs wait on the latch; feeder jobs are woken by transferFailed instead.
        if (type == ScanJobType.FLATBED) {
          latch.unlocked();
        }
      }
    } else {
      imageFile.delete();
      if (type == ScanJobType.FLATBED) {
        latch.unlocked();
      }
    }
  }

  /** se ha producido un error en la transferencia */
  public void transferFailed(int errNum, String errMsg) {
    if (!killed) {
      if (!transferDoneCommandExecuted) {
        // Error 0 is reported as an empty feeder; any other code is reported as a page failure
        // with its message.
        switch (errNum) {
          case 0:
            CommandSender.sendCommand(new EmptyFeederCommand(clientId));
            break;
          default:
            CommandSender.sendCommand(new PageFailureCommand(clientId, errMsg));
            break;
        }
        hasMoreImages = false;
      } else {
        // A failure right after a delivered page means the feeder loop should try the next sheet.
        hasMoreImages = true;
      }
      // Reset so the next transfer starts counting as not yet delivered.
      transferDoneCommandExecuted = false;
      if (type == ScanJobType.FEEDER) {
        // Must hold the job's monitor to notify; this wakes the feeder loop waiting on
        // scanJob.wait().
        synchronized (this) {
          notify();
        }
      } else {
        latch.unlocked();
      }
    } else {
      // A killed job ends the feeder loop without sending any command.
      hasMoreImages = false;
      transferDoneCommandExecuted = true;
    }
  }

  /** indica si el trabajo de escaneo tiene mas hojas para enviar */
  public boolean hasMoreImages() {
    return hasMoreImages;
  }

  /** envia una orden para indicar que se ha completado el trabajo de escaneo */
  public void manuallyEndScanJob() {
    hasMoreImages = false;
    try {
      // Short pause before the end signal, so it follows the last page commands.
      Thread.sleep(400);
    } catch (Exception e) {
    }
    CommandSender.sendCommand(new EmptyFeederCommand(clientId));
  }

  /** kills the current scan job */
  public void kill() {
    killed = true;
    hasMoreImages = false;
    // Releases a flatbed thread blocked in latch.await() so it can finish.
    latch.unlocked();
  }

  /** tipo de fuente de la imagen */
  public void setType(ScanJobType type) {
    this.type = type;
  }
}
