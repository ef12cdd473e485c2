/*
 * A MediaCodec shadow that keeps a running count of codecs built and not yet released. A test
 * compares the count before and after an operation to see that the operation releases every codec
 * it makes.
 */
package com.lordavia.magicvideomaker;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Robolectric's codecs, counting those made and not yet released, as a device's limited codec
 * instances would.
 */
@Implements(MediaCodec.class)
public class OpenCodecs extends ShadowMediaCodec {
    /**
     * Static and never reset here, so tests read differences rather than absolute values.
     */
    public static int count;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        count++;
    }

    @Implementation
    protected void native_release() {
        count--;
    }
}
