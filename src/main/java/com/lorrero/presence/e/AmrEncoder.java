package com.lorrero.presence.e;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The class is used to encode a mono 16-bit WAV file as AMR-NB with the platform encoder
 */
public class AmrEncoder {
	private static final String MIME = "audio/3gpp";

	public static boolean encode(String wavPath, String amrPath) {
		FileInputStream in = null;
		FileOutputStream out = null;
		MediaCodec codec = null;
		try {
			in = new FileInputStream(wavPath);
			byte[] header = new byte[44];
			if (in.read(header) != header.length)
				return false;
			int sampleRate = ByteBuffer.wrap(header, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();

			MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, 1);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
			codec = MediaCodec.createEncoderByType(MIME);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();

			out = new FileOutputStream(amrPath);
			out.write("#!AMR\n".getBytes());
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			byte[] chunk = new byte[320];
			long readBytes = 0;
			boolean inputDone = false;
			boolean outputDone = false;
			while (!outputDone) {
				if (!inputDone) {
					int inIndex = codec.dequeueInputBuffer(10000);
					if (inIndex >= 0) {
						int len = in.read(chunk);
						long timeUs = readBytes * 1000000L / (sampleRate * 2L);
						if (len <= 0) {
							codec.queueInputBuffer(inIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							codec.getInputBuffer(inIndex).put(chunk, 0, len);
							codec.queueInputBuffer(inIndex, 0, len, timeUs, 0);
							readBytes += len;
						}
					}
				}
				int outIndex = codec.dequeueOutputBuffer(info, 10000);
				if (outIndex >= 0) {
					ByteBuffer buffer = codec.getOutputBuffer(outIndex);
					byte[] frame = new byte[info.size];
					buffer.position(info.offset);
					buffer.get(frame);
					out.write(frame);
					codec.releaseOutputBuffer(outIndex, false);
					outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			Logger.error("h", "encode amr failed", e);
			return false;
		} finally {
			if (codec != null)
				codec.release();
			IoUtils.close(in);
			IoUtils.close(out);
		}
	}
}
