/*
 * Decodes an audio file to PCM through a native method from the "adpcm" library, loaded once when
 * the class is initialised. decode writes to a given output path. With a null output it decodes
 * into a temp file beside the input and then replaces the input with it.
 */
package org.belrito.iris.util;

import java.io.File;

public class PCMDecoder {

	static {
		// If the library is absent, class initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("adpcm");
	}

	private static final String logTag = PCMDecoder.class.getName();

	public interface DecodeListener {
	}

	/**
	 *
	 * @param out
	 *            if null, then the result will replace the input file.
	 */

	public void decode(String in, String out, DecodeListener listener) throws Exception {
		if (out == null) {
			File in1 = new File(in);
			String tmpStr = "output";
			File dir = in1.getParentFile();
			// Created in the input's own directory so the later rename stays on the same file
			// system; a null suffix gives ".tmp".
			File tempFile = File.createTempFile(tmpStr, null, dir);
			out = tempFile.getAbsolutePath();
			if (decodeToPCM(in, out, listener)) {
				replaceOutput(in, out);
			} else {
				tempFile.delete();
			}
		} else {
			// The native result is ignored in this branch.
			decodeToPCM(in, out, listener);
		}
	}

	private void replaceOutput(String in, String out) {
		File outFile = new File(in), tempFile1 = new File(out);
		if (tempFile1.exists()) {
			outFile.delete();
			tempFile1.renameTo(outFile);
		}
	}

	private native boolean decodeToPCM(String in, String out, DecodeListener listener) throws Exception;
}
