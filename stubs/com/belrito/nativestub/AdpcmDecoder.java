// Stand-in for libadpcm.so, the native voicemail audio decoder (not available from a registry).
// stubs/native/adpcm.c forwards org.belrito.iris.util.PCMDecoder.decodeToPCM here. AudioPlayer decodes
// a voicemail file that MediaPlayer could not prepare and then plays the result, so this is a real
// decoder: an IMA/DVI ADPCM WAV file (format 0x11, any channel count) becomes a 16-bit PCM WAV file
// with the same rate and channels. Any other input throws.
package com.belrito.nativestub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public final class AdpcmDecoder {
	private static final int RIFF = 0x46464952, WAVE = 0x45564157, FMT = 0x20746d66, FACT = 0x74636166, DATA = 0x61746164;
	private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
	private static final int[] STEP_TABLE = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37,
			41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
			371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
			2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442,
			11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	static boolean decode(String in, String out) throws Exception {
		byte[] wav = Files.readAllBytes(new File(in).toPath());
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		if (wav.length < 12 || b.getInt(0) != RIFF || b.getInt(8) != WAVE) {
			throw new Exception("Not a WAV file: " + in);
		}
		int format = -1, channels = 0, rate = 0, blockAlign = 0, samplesPerBlock = 0, dataOffset = -1, dataLength = 0;
		long frames = -1;
		long pos = 12;
		while (pos + 8 <= wav.length) {
			int id = b.getInt((int) pos);
			long length = b.getInt((int) pos + 4) & 0xffffffffL;
			int body = (int) pos + 8;
			if (id == FMT && length >= 16 && body + 16 <= wav.length) {
				format = b.getShort(body) & 0xffff;
				channels = b.getShort(body + 2) & 0xffff;
				rate = b.getInt(body + 4);
				blockAlign = b.getShort(body + 12) & 0xffff;
				if (length >= 20 && body + 20 <= wav.length) {
					samplesPerBlock = b.getShort(body + 18) & 0xffff;
				}
			} else if (id == FACT && body + 4 <= wav.length) {
				frames = b.getInt(body) & 0xffffffffL;
			} else if (id == DATA) {
				dataOffset = body;
				dataLength = (int) Math.min(length, wav.length - body);
			}
			pos = body + length + (length & 1);
		}
		if (format != 0x11 || channels < 1 || blockAlign < 4 * channels || dataOffset < 0) {
			throw new Exception("Not an IMA ADPCM WAV file: " + in);
		}

		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int end = dataOffset + dataLength;
		long written = 0;
		for (int block = dataOffset; block + 4 * channels <= end && (frames < 0 || written < frames); block += blockAlign) {
			int size = Math.min(blockAlign, end - block);
			// per channel: a 4-byte header holding the first sample, then groups of 4 bytes (8 samples)
			int n = 1 + (size - 4 * channels) / (4 * channels) * 8;
			if (samplesPerBlock > 0) {
				n = Math.min(n, samplesPerBlock);
			}
			short[][] samples = new short[channels][n];
			for (int ch = 0; ch < channels; ch++) {
				int predictor = b.getShort(block + 4 * ch);
				int index = Math.min(wav[block + 4 * ch + 2] & 0xff, 88);
				samples[ch][0] = (short) predictor;
				for (int i = 1; i < n; i++) {
					int group = (i - 1) / 8, inGroup = (i - 1) % 8;
					int value = wav[block + 4 * channels + (group * channels + ch) * 4 + inGroup / 2] & 0xff;
					int nibble = inGroup % 2 == 0 ? value & 0x0f : value >> 4;
					int step = STEP_TABLE[index];
					int diff = step >> 3;
					if ((nibble & 1) != 0) diff += step >> 2;
					if ((nibble & 2) != 0) diff += step >> 1;
					if ((nibble & 4) != 0) diff += step;
					predictor += (nibble & 8) != 0 ? -diff : diff;
					predictor = Math.max(-32768, Math.min(32767, predictor));
					index = Math.max(0, Math.min(88, index + INDEX_TABLE[nibble]));
					samples[ch][i] = (short) predictor;
				}
			}
			for (int i = 0; i < n && (frames < 0 || written < frames); i++, written++) {
				for (int ch = 0; ch < channels; ch++) {
					pcm.write(samples[ch][i] & 0xff);
					pcm.write((samples[ch][i] >> 8) & 0xff);
				}
			}
		}

		byte[] data = pcm.toByteArray();
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(RIFF).putInt(36 + data.length).putInt(WAVE)
				.putInt(FMT).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
				.putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
				.putInt(DATA).putInt(data.length);
		OutputStream output = new FileOutputStream(out);
		try {
			output.write(header.array());
			output.write(data);
		} finally {
			output.close();
		}
		return true;
	}
}
