/*
 * The library is loaded once, on first use, and one encoder handle and one decoder handle, both in
 * WAV49 mode, serve all calls; each call runs both halves of a block in order through the same
 * handle.
 */
package de.dalbeto.android.standin;

import de.dalbeto.android.capturing.AudioRecorder;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native gsm library behind AudioRecorder, a Robolectric shadow that hands on
 * to Debian's GSM 06.10 codec libgsm.so.1 (package libgsm1) through JNA, in WAV49 mode: two
 * frames of 160 samples, 640 bytes of 16-bit PCM, make one block of 65 bytes.
 */
@Implements(value = AudioRecorder.class, isInAndroidSdk = false)
public class ShadowAudioRecorder {
	private static final int GSM_OPT_WAV49 = 4;

	interface Gsm extends Library {
		Pointer gsm_create();

		int gsm_option(Pointer gsm, int option, IntByReference value);

		void gsm_encode(Pointer gsm, short[] source, byte[] block);

		int gsm_decode(Pointer gsm, byte[] block, short[] target);
	}

	private static Gsm gsm;
	private static Pointer encoder, decoder;

	private static synchronized Pointer handle(boolean encode) {
		if (gsm == null) {
			gsm = Native.load("libgsm.so.1", Gsm.class);
			encoder = gsm.gsm_create();
			decoder = gsm.gsm_create();
			gsm.gsm_option(encoder, GSM_OPT_WAV49, new IntByReference(1));
			gsm.gsm_option(decoder, GSM_OPT_WAV49, new IntByReference(1));
		}
		return encode ? encoder : decoder;
	}

	@Implementation
	protected static synchronized void JNIEncodeFrame(byte[] pcmFrame, byte[] encodedFrame) {
		Pointer g = handle(true);
		short[] samples = new short[320];
		ByteBuffer.wrap(pcmFrame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		short[] half = new short[160];
		byte[] block = new byte[33];
		// the first frame fills 32.5 bytes, the second the following 32.5
		System.arraycopy(samples, 0, half, 0, 160);
		gsm.gsm_encode(g, half, block);
		System.arraycopy(block, 0, encodedFrame, 0, 32);
		System.arraycopy(samples, 160, half, 0, 160);
		gsm.gsm_encode(g, half, block);
		System.arraycopy(block, 0, encodedFrame, 32, 33);
	}

	@Implementation
	protected static synchronized void JNIDecodeFrame(byte[] gsmFrame, byte[] decodedFrame) {
		Pointer g = handle(false);
		short[] samples = new short[320];
		short[] half = new short[160];
		byte[] block = new byte[33];
		System.arraycopy(gsmFrame, 0, block, 0, 33);
		gsm.gsm_decode(g, block, half);
		System.arraycopy(half, 0, samples, 0, 160);
		System.arraycopy(gsmFrame, 33, block, 0, 32);
		gsm.gsm_decode(g, block, half);
		System.arraycopy(half, 0, samples, 160, 160);
		ByteBuffer.wrap(decodedFrame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples);
	}
}
