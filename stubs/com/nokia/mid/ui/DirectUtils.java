/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, which no package registry serves:
 * getDirectGraphics returns a DirectGraphics that does its drawing on the MIDP Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}

	private static final class Direct implements DirectGraphics {

		private final Graphics g;

		Direct(Graphics g) {
			this.g = g;
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
				int width, int height, int manipulation, int format) {
			if (width <= 0 || height <= 0) {
				return;
			}
			boolean flipX = manipulation == 8192 || manipulation == 180;
			boolean flipY = manipulation == 16384 || manipulation == 180;
			int[] argb = new int[width * height];
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					int p = pixels[offset + row * scanlength + col] & 0xFFFF;
					int a = transparency ? (p >> 12) * 17 : 0xFF;
					int r = ((p >> 8) & 0xF) * 17;
					int gr = ((p >> 4) & 0xF) * 17;
					int b = (p & 0xF) * 17;
					int tx = flipX ? width - 1 - col : col;
					int ty = flipY ? height - 1 - row : row;
					argb[ty * width + tx] = a << 24 | r << 16 | gr << 8 | b;
				}
			}
			// Clipped here: the emulator host's drawRGB throws for pixels outside its image.
			int x0 = Math.max(x, g.getClipX()), y0 = Math.max(y, g.getClipY());
			int x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
			int y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
			if (x0 < x1 && y0 < y1) {
				try {
					g.drawRGB(argb, (y0 - y) * width + (x0 - x), width, x0, y0, x1 - x0, y1 - y0, true);
				} catch (ArrayIndexOutOfBoundsException e) {
					// A clip wider than the target image (the game sets a full-screen clip on its small
					// HUD images): an image drawn there is cut at the image's edges.
					g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
			int transform = Sprite.TRANS_NONE;
			if (manipulation == 8192) {
				transform = Sprite.TRANS_MIRROR;
			} else if (manipulation == 16384) {
				transform = Sprite.TRANS_MIRROR_ROT180;
			} else if (manipulation == 180) {
				transform = Sprite.TRANS_ROT180;
			}
			g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
		}

		public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
			int color = g.getColor();
			g.setColor(argbColor & 0xFFFFFF);
			for (int i = 1; i + 1 < nPoints; i++) {
				g.fillTriangle(xPoints[0] + xOffset, yPoints[0] + yOffset, xPoints[i] + xOffset, yPoints[i] + yOffset,
						xPoints[i + 1] + xOffset, yPoints[i + 1] + yOffset);
			}
			g.setColor(color);
		}
	}
}
