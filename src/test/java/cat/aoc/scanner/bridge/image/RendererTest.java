/*
 * Tests Renderer.render. A red 300 × 200 landscape image comes out as a white 2480 × 3508 page (A4
 * at 300 dpi: 210 and 297 mm make about 2480 and 3508 pixels), turned upright and centred. A null
 * image gives a blank page of the same size, and a 16-bit image whose type is TYPE_CUSTOM still
 * renders.
 */
package cat.aoc.scanner.bridge.image;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

import org.junit.Test;

public class RendererTest {

	private static final int WHITE = Color.WHITE.getRGB();
	private static final int RED = Color.RED.getRGB();

	@Test
	public void landscapeIsRotatedAndCentredOnAWhiteA4PageAndNullGivesABlankOne() {
		BufferedImage landscape = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = landscape.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 300, 200);
		g.dispose();

		BufferedImage page = new Renderer().render(landscape);
		assertEquals(2480, page.getWidth());
		assertEquals(3508, page.getHeight());
		// rotated, it covers x 1140-1340 and y 1604-1904; upright it would cover x 1090-1390 and y 1654-1854
		assertEquals(RED, page.getRGB(1240, 1610));
		assertEquals(RED, page.getRGB(1240, 1900));
		// These points lie inside the upright image's width but outside the rotated one's, so
		// white here shows the rotation.
		assertEquals(WHITE, page.getRGB(1100, 1754));
		assertEquals(WHITE, page.getRGB(1380, 1754));
		assertEquals(WHITE, page.getRGB(0, 0));

		BufferedImage blank = new Renderer().render(null);
		assertEquals(2480, blank.getWidth());
		assertEquals(3508, blank.getHeight());
		// Corners and centre of the blank page.
		for (int[] point : new int[][] {{0, 0}, {1240, 1754}, {2479, 3507}}) {
			assertEquals(WHITE, blank.getRGB(point[0], point[1]));
		}
	}

	@Test
	public void anImageOfCustomLayoutIsRendered() {
		// 16 bits a sample, as some scanners give: the image type is TYPE_CUSTOM
		ColorModel model = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		BufferedImage scan = new BufferedImage(model, model.createCompatibleWritableRaster(200, 300), false, null);
		Graphics2D g = scan.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 200, 300);
		g.dispose();

		BufferedImage page = new Renderer().render(scan);
		// The centred 200 × 300 red image covers the page centre.
		assertEquals(RED, page.getRGB(1240, 1754));
		assertEquals(WHITE, page.getRGB(0, 0));
	}
}
