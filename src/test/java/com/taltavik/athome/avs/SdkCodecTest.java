/*
 * Checks two pure conversion helpers with fixed inputs. The first is mu-law decoding of single
 * bytes to 16-bit samples. The second is rotating a tiny 4x2 YUV frame clockwise by one, two and
 * three quarter turns, in both the NV21 and YV12 layouts.
 */
package com.taltavik.athome.avs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.taltavik.rvs.streamer.codec.G711;
import com.taltavik.rvs.streamer.util.RotateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkCodecTest {

    @Test
    public void muLawDecodesSilenceExtremesAndSegments() {
        // Both 0xff and 0x7f decode to zero, while 0x00 and 0x80 give the largest magnitude with
        // opposite signs.
        assertEquals(0, G711.ulaw2linear((byte) 0xff));
        assertEquals(0, G711.ulaw2linear((byte) 0x7f));
        assertEquals(-32124, G711.ulaw2linear((byte) 0x00));
        assertEquals(32124, G711.ulaw2linear((byte) 0x80));
        assertEquals(-8, G711.ulaw2linear((byte) 0x7e));
        assertEquals(1884, G711.ulaw2linear((byte) 0xc0));
        assertEquals(-876, G711.ulaw2linear((byte) 0x50));
    }

    @Test
    public void rotatesNv21AndYv12Clockwise() {
        // 4x2 frame: Y 0..7, then one chroma row of two V/U pairs (NV21) or V plane, U plane (YV12).
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 13};
        // A quarter turn makes the 2-row frame 4 rows of 2, each new row taking the bottom pixel
        // and then the top one, as in [4,0]. The single row of chroma pairs keeps its order.
        assertArrayEquals(new byte[]{4, 0, 5, 1, 6, 2, 7, 3, 10, 11, 12, 13}, RotateUtil.rotate(nv21, 1, 4, 2, 1));
        // A half turn reverses the luma and swaps the two V/U pairs, but keeps V before U inside
        // each pair.
        assertArrayEquals(new byte[]{7, 6, 5, 4, 3, 2, 1, 0, 12, 13, 10, 11}, RotateUtil.rotate(nv21, 1, 4, 2, 2));
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 12, 13, 10, 11}, RotateUtil.rotate(nv21, 1, 4, 2, 3));
        byte[] yv12 = {0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 30, 31};
        // With the YV12 layout (second argument 2), each chroma plane is reversed on its own: V
        // goes from 20,21 to 21,20 and U from 30,31 to 31,30, instead of whole pairs moving.
        assertArrayEquals(new byte[]{3, 7, 2, 6, 1, 5, 0, 4, 21, 20, 31, 30}, RotateUtil.rotate(yv12, 2, 4, 2, 3));
    }
}
