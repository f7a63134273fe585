/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder (gone from the JDK): encodes a
 * BufferedImage as JPEG through javax.imageio. JPEG has no alpha channel, so an image with
 * transparency is first drawn on an opaque white RGB image.
 */
package com.sun.image.codec.jpeg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {

	private OutputStream m_out;

	JPEGImageEncoder(OutputStream out) {
		m_out = out;
	}

	public void encode(BufferedImage image) throws IOException {
		BufferedImage rgb = image;
		if (image.getColorModel().hasAlpha() || image.getType() == BufferedImage.TYPE_CUSTOM) {
			rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.drawImage(image, 0, 0, null);
			g.dispose();
		}
		if (!ImageIO.write(rgb, "jpeg", m_out)) {
			throw new IOException("No JPEG writer available");
		}
	}
}
