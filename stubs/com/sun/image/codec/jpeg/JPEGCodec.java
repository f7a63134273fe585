/*
 * Stand-in for com.sun.image.codec.jpeg.JPEGCodec, the JPEG codec factory that the JDK no
 * longer has. The encoder it makes hands the work on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

	private JPEGCodec() {
	}

	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
		return new JPEGImageEncoder(dest);
	}
}
