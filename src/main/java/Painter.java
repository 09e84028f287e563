/*
 * Wraps a Graphics so callers can work in logical coordinates; positions and sizes are doubled
 * before each drawing call. setGraphics must run first because graphics starts null, and it returns this
 * so calls can be chained.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Painter {

	public Graphics graphics = null;

	public final Painter setGraphics(Graphics g) {
		graphics = g;
		return this;
	}

	public final void setRgb(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	/**
	 * Narrows the current clip to its intersection with the doubled rectangle, whereas
	 * setClip replaces the clip.
	 */
	public final void clipRect(int x, int y, int width, int height) {
		graphics.clipRect(x * 2, y * 2, width * 2, height * 2);
	}

	public final void setClip(int x, int y, int width, int height) {
		graphics.setClip(x * 2, y * 2, width * 2, height * 2);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1 * 2, y1 * 2, x2 * 2, y2 * 2);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x * 2, y * 2, width * 2, height * 2);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x * 2, y * 2, width * 2, height * 2);
	}

	public final void drawImage(Image image, int x, int y, int anchor) {
		graphics.drawImage(image, x * 2, y * 2, anchor);
	}

	/**
	 * Only the destination point is doubled; the source region is in the image's own pixels.
	 */
	public final void drawRegionScaled(Image image, int x0, int y0, int width, int height,
			int transform, int x, int y, int anchor) {
		graphics.drawRegion(image, x0, y0, width, height, transform, x * 2, y * 2, anchor);
	}

	/**
	 * Angles are in degrees and pass through unscaled.
	 */
	public final void drawArcScaled(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		graphics.drawArc(x * 2, y * 2, width * 2, height * 2, startAngle, arcAngle);
	}

	public final void fillArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		graphics.fillArc(x * 2, y * 2, width * 2, height * 2, startAngle, arcAngle);
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		graphics.fillTriangle(x1 * 2, y1 * 2, x2 * 2, y2 * 2, x3 * 2, y3 * 2);
	}

	public final void drawString(String text, int x, int y, int anchor) {
		graphics.drawString(text, x * 2, y * 2, anchor);
	}

	/**
	 * Unscaled: the offset is in physical pixels, unlike the drawing methods.
	 */
	public final void translate(int x, int y) {
		graphics.translate(x, y);
	}

	public final int getColor() {
		return graphics.getColor();
	}

	/**
	 * The clip getters report physical pixels, twice the logical values passed to setClip;
	 * setClip(0, 0, 176, 208) reads back a width of 352.
	 */
	public final int getClipX() {
		return graphics.getClipX();
	}

	public final int getClipY() {
		return graphics.getClipY();
	}

	public final int getClipWidth() {
		return graphics.getClipWidth();
	}

	public final int getClipHeight() {
		return graphics.getClipHeight();
	}
}
