/*
 * Decodes and encodes IMA ADPCM through one shared step function. The encoder runs the decoder's
 * own step on each code it picks, so both sides track the same prediction. State lives in static
 * arrays, and the synchronized methods let only one call run at a time.
 */
package com.syrevio.util;

/**
 * IMA ADPCM for the cameras' 8 kHz mono audio: 4 bits a sample, the first sample of each byte in
 * its low nibble; PCM is 16-bit little-endian. One decoder and one encoder state, each a
 * predicted sample and a step index, carried from call to call until reset.
 */
public class AdpcmCodec
{
	/**
	 * Indexed by a code's three magnitude bits: small codes lower the step index and large ones
	 * raise it.
	 */
	private static final int[] INDEX_TABLE = { -1, -1, -1, -1, 2, 4, 6, 8 };

	private static final int[] STEP_TABLE = {
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
		2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
		15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	/** {predicted sample, step index} */
	private static final int[] decState = new int[2];
	private static final int[] encState = new int[2];

	public static synchronized void resetDecoder(int preSample, int index)
	{
		decState[0] = preSample;
		decState[1] = Math.max(0, Math.min(88, index));
	}

	public static synchronized void resetEncoder(int preSample, int index)
	{
		encState[0] = preSample;
		encState[1] = Math.max(0, Math.min(88, index));
	}

	/** Decodes len bytes of in into 4*len bytes of PCM in out; returns that count. */
	public static synchronized int decode(byte[] in, int len, byte[] out)
	{
		for (int i = 0; i < 2 * len; i++) {
			// Sample i comes from byte i/2, shifted by 0 for even i and by 4 for odd i.
			int sample = step(decState, (in[i / 2] >> ((i & 1) * 4)) & 0x0F);
			out[2 * i] = (byte) sample;
			out[2 * i + 1] = (byte) (sample >> 8);
		}
		return 4 * len;
	}

	/** Encodes len bytes of PCM in into len/4 bytes in out; returns that count. */
	public static synchronized int encode(byte[] in, int len, byte[] out)
	{
		for (int i = 0; i < len / 2; i++) {
			// The low byte is masked and the high byte keeps its sign, which rebuilds a signed
			// 16-bit sample.
			int diff = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8)) - encState[0];
			int code = diff < 0 ? 8 : 0;
			diff = Math.abs(diff);
			// Tests step, step/2 and step/4 in turn: with step 16 and difference 21, 21 sets bit 4
			// and leaves 5, 5 misses 8, and 5 sets bit 1, giving code 5.
			for (int bit = 4, step = STEP_TABLE[encState[1]]; bit > 0; bit >>= 1, step >>= 1) {
				if (diff >= step) {
					code |= bit;
					diff -= step;
				}
			}
			step(encState, code);
			// An even sample overwrites the byte with its low nibble and clears the high one; the
			// next sample ORs into the high nibble.
			if ((i & 1) == 0)
				out[i / 2] = (byte) code;
			else
				out[i / 2] |= (byte) (code << 4);
		}
		return len / 4;
	}

	/** Applies one 4-bit code to a state and returns the new predicted sample. */
	private static int step(int[] state, int code)
	{
		int step = STEP_TABLE[state[1]];
		// Code 5 with step 16 rebuilds 2 + 16 + 4 = 22, close to the 21 the encoder saw.
		int diff = step >> 3;
		if ((code & 4) != 0) diff += step;
		if ((code & 2) != 0) diff += step >> 1;
		if ((code & 1) != 0) diff += step >> 2;
		state[0] = Math.max(-32768, Math.min(32767, (code & 8) != 0 ? state[0] - diff : state[0] + diff));
		state[1] = Math.max(0, Math.min(88, state[1] + INDEX_TABLE[code & 7]));
		return state[0];
	}
}
