/*
 * Tests the codec helpers one by one. AES is checked against a known block and for how it handles
 * key length; the ADPCM encoder and decoder are checked for carrying state from block to block;
 * the software H.264 decoder is checked for its output size and colour, and for refusing input
 * before InitCodec. The hardware decoder is checked for retrying configure. The ADPCM and H.264
 * codecs are driven through static calls, so each test resets or uninitialises them itself.
 */
package com.syrevio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CodecsTest {

    /**
     * Turns every two hex digits into one byte; a trailing odd digit is ignored.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void aesSealsOneBlockAndPadsShortKeysWithZeros() {
        byte[] key = hex("000102030405060708090a0b0c0d0e0f");
        byte[] out = new byte[32];
        // FIPS-197 C.1
        assertEquals(16, AESCodec.AES_Encrypt(128, hex("00112233445566778899aabbccddeeff"), 16, key, 16, out));
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a"), Arrays.copyOf(out, 16));
        byte[] back = new byte[16];
        assertEquals(16, AESCodec.AES_Decrypt(128, out, 16, key, 16, back));
        assertArrayEquals(hex("00112233445566778899aabbccddeeff"), back);

        // a view password is a key at its own length: "pw" is "pw" and fourteen zero bytes,
        // and only the first 16 bytes of a longer one count
        byte[] block = "challenge-16byte".getBytes();
        byte[] byPassword = new byte[16], byPadded = new byte[16];
        AESCodec.AES_Encrypt(128, block, 16, "pw".getBytes(), 2, byPassword);
        AESCodec.AES_Encrypt(128, block, 16, Arrays.copyOf("pw".getBytes(), 16), 16, byPadded);
        assertArrayEquals(byPadded, byPassword);
        byte[] longKey = "0123456789abcdefXYZ".getBytes();
        AESCodec.AES_Encrypt(128, block, 16, longKey, longKey.length, byPassword);
        AESCodec.AES_Encrypt(128, block, 16, longKey, 16, byPadded);
        assertArrayEquals(byPadded, byPassword);

        // 10 is not a multiple of 16, so the call is refused with -1.
        assertEquals(-1, AESCodec.AES_Encrypt(128, block, 10, key, 16, out)); // not whole blocks
    }

    @Test
    public void adpcmDecodesWhatItEncodedCloseToTheTone() {
        byte[] pcm = new byte[1280];
        for (int i = 0; i < 640; i++) {
            // A 440 Hz tone at 8000 samples per second with amplitude 8000, stored as
            // little-endian 16-bit samples.
            int v = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        byte[] adpcm = new byte[320];
        AdpcmCodec.resetEncoder(0, 0);
        // ADPCM takes 4 bits per 16-bit sample, so 1280 PCM bytes encode to 320 bytes.
        assertEquals(320, AdpcmCodec.encode(pcm, pcm.length, adpcm));
        // block by block, as P2PDev plays 160-byte blocks, the state carries over
        byte[] out = new byte[1280], second = new byte[640];
        AdpcmCodec.resetDecoder(0, 0);
        // Each of the 160 ADPCM bytes decodes to two samples, or 4 PCM bytes: 640 bytes.
        assertEquals(640, AdpcmCodec.decode(adpcm, 160, out));
        // The decoder is not reset between the halves, so the output matches the whole decode only
        // if its state carries over.
        AdpcmCodec.decode(Arrays.copyOfRange(adpcm, 160, 320), 160, second);
        System.arraycopy(second, 0, out, 640, 640);
        byte[] whole = new byte[1280];
        AdpcmCodec.resetDecoder(0, 0);
        AdpcmCodec.decode(adpcm, 320, whole);
        assertArrayEquals(whole, out);
        long err = 0;
        for (int i = 80; i < 640; i++) // past the first step-size ramp
            err = Math.max(err, Math.abs((short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)) - (short) ((out[2 * i] & 0xff) | (out[2 * i + 1] << 8))));
        // 800 is a tenth of the tone's amplitude.
        assertTrue("max error " + err, err < 800);
    }

    @Test
    public void h264FrameDecodesToItsCroppedSizeAsRgb565() {
        // 200x120 is not whole macroblocks: the stream carries a crop
        Picture pic = Picture.create(200, 120, ColorSpace.YUV420J);
        // The planes hold each sample shifted down by 128 as a signed byte, so each value is
        // written as its level minus 128.
        Arrays.fill(pic.getPlaneData(0), (byte) (76 - 128)); // pure red in full-range YCbCr
        Arrays.fill(pic.getPlaneData(1), (byte) (85 - 128));
        Arrays.fill(pic.getPlaneData(2), (byte) (255 - 128));
        H264Encoder encoder = H264Encoder.createH264Encoder();
        ByteBuffer bb = encoder.encodeFrame(pic, ByteBuffer.allocate(encoder.estimateBufferSize(pic))).getData();
        byte[] frame = new byte[bb.remaining() + 10];
        // Only the encoded bytes are copied; the 10 bytes at the end stay zero and are never
        // counted in the length passed to the decoder.
        bb.get(frame, 0, frame.length - 10);

        byte[] rgb = new byte[200 * 120 * 2];
        int[] p = new int[4];
        // The decoder state is static, so this only holds if every test leaves it uninitialised.
        assertEquals(-1, H264Codec.H264Decode(rgb, frame, frame.length - 10, p)); // not initialised
        assertEquals(0, H264Codec.InitCodec((byte) 1));
        try {
            assertEquals(frame.length - 10, H264Codec.H264Decode(rgb, frame, frame.length - 10, p));
            assertEquals(1, p[0]);
            assertEquals(200, p[2]);
            assertEquals(120, p[3]);
            // Samples the centre pixel (row 60, column 100) as a little-endian RGB565 word.
            int pixel = (rgb[2 * (60 * 200 + 100)] & 0xff) | ((rgb[2 * (60 * 200 + 100) + 1] & 0xff) << 8);
            // Red is the top 5 bits and must be at least 29 of 31; green (6 bits) and blue (5
            // bits) must be near zero.
            assertTrue(Integer.toHexString(pixel), (pixel >> 11) >= 29 && ((pixel >> 5) & 0x3f) <= 4 && (pixel & 0x1f) <= 2);
        } finally {
            // Uninitialising in finally keeps a failed assertion from leaving the codec
            // initialised for later tests.
            H264Codec.UninitCodec();
        }
    }

    @Test
    public void hardwareDecoderThatFailedToConfigureConfiguresOnTheNextInit() {
        final int[] configured = new int[1];
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Only the first configure throws, so the first init fails and the second
                // succeeds.
                if (++configured[0] == 1)
                    throw new IllegalStateException("surface busy");
            }
        }));
        Surface surface = new Surface(new SurfaceTexture(0));
        HwH264Decoder decoder = new HwH264Decoder();
        assertFalse(decoder.init(surface, 640, 480));
        // P2PDev.setSurface tries once more with the same surface
        assertTrue(decoder.init(surface, 640, 480));
        // Two configure calls show that the failed init left nothing that stopped the retry.
        assertEquals(2, configured[0]);
        decoder.uninit();
    }
}
