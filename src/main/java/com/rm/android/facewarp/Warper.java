package com.rm.android.facewarp;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Carries the picture's content at one point to another. Within a disc around the target whose
 * radius is twice the drag's length, each pixel takes the colour from the drag's length back along
 * it: fully at the centre, so the target shows what lay at the start, and fading smoothly to
 * nothing at the edge. Pixels outside the disc stay as they were.
 */
public class Warper {

	/**
	 * Warps pix, rows width wide, as it stands, so that successive warps build on each other, and
	 * puts the result into bmp too.
	 */
	public void warp(Bitmap bmp, int[] pix, int width, int height, Point from, Point to) {
		int dx = from.x - to.x;
		int dy = from.y - to.y;
		double radius = 2 * Math.sqrt(dx * dx + dy * dy);
		int r = (int) Math.ceil(radius);
		int[] src = pix.clone();

		for (int y = Math.max(0, to.y - r); y <= Math.min(height - 1, to.y + r); y++) {
			for (int x = Math.max(0, to.x - r); x <= Math.min(width - 1, to.x + r); x++) {
				double d = Math.sqrt((x - to.x) * (x - to.x) + (y - to.y) * (y - to.y)) / radius;
				if (d >= 1)
					continue;
				// 1 at the target, falling to 0 with a flat slope at the edge of the disc.
				double f = (1 - d * d) * (1 - d * d);
				int sx = Math.min(width - 1, Math.max(0, (int) Math.round(x + dx * f)));
				int sy = Math.min(height - 1, Math.max(0, (int) Math.round(y + dy * f)));
				pix[y * width + x] = src[sy * width + sx];
			}
		}
		bmp.setPixels(pix, 0, width, 0, 0, width, height);
	}
}
