package cat.aoc.scanner.bridge.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * <p>Classe per col·locar les imatges escanejades centrades en una pàgina
 * A4 (2480x3508 píxels), girant-les 90 graus si són apaïsades.<p/>
 *
 */
public class Renderer {
    private static final int A4 = 0;

    private static final int[][] SIZES = {
            {2480, 3508}
    };

    /**
     * <p>Mètode per a col·locar una imatge centrada en una pàgina A4 en blanc.<p/>
     * <p>Si la imatge és nul·la, es retorna una pàgina en blanc.<p/>
     *
     * @param img - BufferedImage a transformar
     * @return BufferedImage transformada
     */
    public BufferedImage render(BufferedImage img) {
        // Stays null if transform throws, and render then returns null.
        BufferedImage res = null;
        try {
            res = transform(img, SIZES[A4][0], SIZES[A4][1]);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The caller's image is flushed here, so it should not be reused after render returns.
            if (img != null) try {
                img.flush();
            } catch (Exception ignored) {
            }
            img = null;
        }
        return res;
    }

    private BufferedImage transform(BufferedImage imgToRender, int pageWidth, int pageHeight) throws IOException {
        Graphics2D g2d = null;
        BufferedImage res = null;
        try {
            if (imgToRender != null) {
                // Build page; a custom layout has no type to build with, so it gets a BGR page
                res = new BufferedImage(SIZES[A4][0], SIZES[A4][1],
                        imgToRender.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_3BYTE_BGR : imgToRender.getType());
                int imgToRenderWidth = imgToRender.getWidth();
                int imgToRenderHeight = imgToRender.getHeight();
                // Negative when the image is larger than the page, so an oversized image is
                // centred and cropped on both sides, not scaled.
                int margin_x = (pageWidth - imgToRenderWidth) / 2;
                int margin_y = (pageHeight - imgToRenderHeight) / 2;
                boolean rotate = false;

                // Only strictly wider images are rotated; square images are drawn upright.
                if (imgToRenderWidth > imgToRenderHeight) {
                    // Landscape: after a 90 degree rotation the image extends to the left of margin_x
                    rotate = true;
                    // After rotating 90 degrees about the translated origin the image lies to the
                    // left of it, so the origin is the right edge of the centred area. For a
                    // 3000x2000 scan: 2480-(2480-2000)/2 = 2240, and margin_y = (3508-3000)/2 =
                    // 254.
                    margin_x = pageWidth - ((pageWidth - imgToRenderHeight) / 2);
                    margin_y = (pageHeight - imgToRenderWidth) / 2;
                } else {
                    rotate = false;
                    margin_x = (pageWidth - imgToRenderWidth) / 2;
                    margin_y = (pageHeight - imgToRenderHeight) / 2;
                }
                // Write image
                g2d = (Graphics2D) res.getGraphics();
                g2d.setColor(Color.WHITE);
                // A new BufferedImage starts with zeroed pixels, so the page is painted white
                // before the scan is drawn over it.
                g2d.fillRect(0, 0, pageWidth, pageHeight);
                if (rotate) {
                    AffineTransform at = new AffineTransform();
                    at.translate(margin_x, margin_y);
                    at.rotate(Math.toRadians(90));
                    g2d.drawImage(imgToRender, at, null);
                } else {
                    g2d.drawImage(imgToRender, margin_x, margin_y, imgToRenderWidth, imgToRenderHeight, null);
                }

            } else {
                // A null input yields a blank white A4 page instead of null.
                res = new BufferedImage(SIZES[A4][0], SIZES[A4][1], BufferedImage.TYPE_3BYTE_BGR);
                g2d = (Graphics2D) res.getGraphics();
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, pageWidth, pageHeight);
            }

        } finally {
            // dispose runs even when drawing throws, so the graphics context is always released.
            if (g2d != null) try {
                g2d.dispose();
            } catch (Exception ex) {
            }

        }
        return res;
    }
}
