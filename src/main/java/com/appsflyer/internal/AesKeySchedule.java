/*
 * Builds the AES lookup tables once at class load, then expands a 16-byte key into the round-key
 * schedule that an equivalent inverse cipher consumes. The static block fills the S-box first,
 * because the inverse S-box, the four 32-bit inverse tables and the key expansion are all derived
 * from it. A separate helper splits an int into 2-bit fields.
 */
package com.appsflyer.internal;

/**
 * AES tables (S-box, inverse S-box, round tables, round constants) and key expansion.
 */
public final class AesKeySchedule {
    private static byte[] sBox = new byte[256];
    static final byte[] invSBox = new byte[256];
    static final int[] tTable0 = new int[256];
    static final int[] tTable1 = new int[256];
    static final int[] tTable2 = new int[256];
    static final int[] tTable3 = new int[256];
    private static int[] rcon = new int[10];

    static {
        int power = 1;
        int inverse = 1;

        // Walk GF(2^8) by powers of 3 while tracking the multiplicative inverse, applying the affine transform
        while (true) {
            // Multiplies power by 3 in GF(2^8), reducing with 27 when the top bit overflows.
            // Because 3 generates the field, 255 steps visit every nonzero byte.
            power = ((power << 1) ^ ((power & 128) != 0 ? 27 : 0) ^ power) & 255;
            // These shifts and the 9 correction divide inverse by 3, so power times inverse stays
            // 1 and inverse is always power's multiplicative inverse.
            inverse ^= inverse << 1;
            inverse ^= inverse << 2;
            inverse ^= inverse << 4;
            inverse = (inverse ^ ((inverse & 128) != 0 ? 9 : 0)) & 255;
            // Affine step: the inverse XORed with its left rotations by 1, 2, 3 and 4 bits, then
            // with 99.
            sBox[power & 255] = (byte) (99 ^ (inverse & 255) ^ ((((inverse << 1) | ((inverse & 255) >> 7))
                    ^ ((inverse << 2) | ((inverse & 255) >> 6))) ^ ((inverse << 3) | ((inverse & 255) >> 5))) ^ ((inverse >> 4) | ((inverse & 255) << 4)));
            if ((power & 255) == 1) {
                break;
            }
        }
        // Zero has no inverse and is never visited by the loop, so its entry is set directly to
        // the affine constant.
        sBox[0] = 99;
        for (int i = 0; i < 256; i++) {
            int b = sBox[i] & 255;
            invSBox[b] = (byte) i;
            int b2 = i << 1;
            // Doubles in GF(2^8). 283 is the reduction polynomial, so for example 128 becomes 256
            // ^ 283 = 27.
            if (b2 >= 256) {
                b2 ^= 283;
            }
            int b4 = b2 << 1;
            if (b4 >= 256) {
                b4 ^= 283;
            }
            int b8 = b4 << 1;
            if (b8 >= 256) {
                b8 ^= 283;
            }
            int b9 = b8 ^ i;
            // From the most significant byte down, t packs i times 14, 9, 13 and 11. It is stored
            // at sBox[i], so looking up a table at sBox[x] yields the inverse column mix of x.
            int t = ((b2 ^ (b4 ^ b8)) << 24) | (b9 << 16) | ((b9 ^ b4) << 8) | (b9 ^ b2);
            tTable0[b] = t;
            // Each further table is the previous word rotated right by one more byte.
            tTable1[b] = (t >>> 8) | (t << 24);
            tTable2[b] = (t >>> 16) | (t << 16);
            tTable3[b] = (t << 8) | (t >>> 24);
        }
        // This is 1 << 24. Later constants double as 2, 4 ... 128, then 27 and 54, each placed in
        // the top byte.
        rcon[0] = 16777216;
        int rconValue = 1;
        for (int i = 1; i < 10; i++) {
            rconValue <<= 1;
            if (rconValue >= 256) {
                rconValue ^= 283;
            }
            rcon[i] = rconValue << 24;
        }
    }

    /**
     * Returns one row per byte, least significant byte first. Each row holds that byte's four
     * 2-bit fields, lowest bits first.
     */
    public static byte[][] toBitPairs(int value) {
        byte[][] result = new byte[4][];
        for (int i = 0; i < 4; i++) {
            int shifted = value >>> (i << 3);
            result[i] = new byte[]{(byte) (shifted & 3), (byte) ((shifted >> 2) & 3), (byte) ((shifted >> 4) & 3), (byte) ((shifted >> 6) & 3)};
        }
        return result;
    }

    public static int[] expandKey(byte[] key, int numRounds) {
        if (key.length != 16) {
            throw new IllegalArgumentException();
        }
        // For example, numRounds 10 gives 44 words, which is 11 round keys.
        int wordCount = (numRounds + 1) * 4;
        int[] ke = new int[wordCount];
        for (int r = 0; r < 4; r++) {
            // The top byte needs no mask because shifting it left by 24 drops its sign-extension
            // bits.
            ke[r] = ((key[r * 4] << 24) | ((key[(r * 4) + 1] & 255) << 16) | ((key[(r * 4) + 2] & 255) << 8) | (key[(r * 4) + 3] & 255));
        }
        int rconIndex = 0;
        int nextRound = 0;
        for (int j = 4; j < wordCount; j++) {
            int temp = ke[j - 1];
            // nextRound counts down from 3, so words 4, 8, 12 and so on take the transform. Each
            // use also advances rconIndex.
            if (nextRound == 0) {
                // RotWord + SubWord + round constant
                int temp2 = (sBox[(temp >>> 16) & 255] << 24) | ((sBox[(temp >>> 8) & 255] & 255) << 16) | ((sBox[temp & 255] & 255) << 8);
                // The top byte moves to the bottom, which completes the rotate.
                temp = ((sBox[temp >>> 24] & 255) | temp2) ^ rcon[rconIndex];
                nextRound = 3;
                rconIndex++;
            } else {
                nextRound--;
            }
            ke[j] = ke[j - 4] ^ temp;
        }
        int offset = (numRounds + 1) << 2;
        if (key.length != 16) {
            throw new IllegalArgumentException();
        }
        // Build the decryption schedule: reverse round order and apply InvMixColumns to the inner rounds
        int[] dw = new int[wordCount];
        int idx = offset - 4;
        // The last encryption round key comes first and is copied unchanged, as is the first key
        // placed last.
        dw[0] = ke[idx];
        dw[1] = ke[idx + 1];
        dw[2] = ke[idx + 2];
        dw[3] = ke[idx + 3];
        int outIndex = 4;
        int inIndex = idx - 4;
        for (int round = 1; round < numRounds; round++) {
            int w0 = ke[inIndex];
            dw[outIndex] = tTable0[sBox[w0 >>> 24] & 255] ^ tTable1[sBox[(w0 >>> 16) & 255] & 255] ^ tTable2[sBox[(w0 >>> 8) & 255] & 255] ^ tTable3[sBox[w0 & 255] & 255];
            int w1 = ke[inIndex + 1];
            dw[outIndex + 1] = tTable0[sBox[w1 >>> 24] & 255] ^ tTable1[sBox[(w1 >>> 16) & 255] & 255] ^ tTable2[sBox[(w1 >>> 8) & 255] & 255] ^ tTable3[sBox[w1 & 255] & 255];
            int w2 = ke[inIndex + 2];
            dw[outIndex + 2] = tTable0[sBox[w2 >>> 24] & 255] ^ tTable1[sBox[(w2 >>> 16) & 255] & 255] ^ tTable2[sBox[(w2 >>> 8) & 255] & 255] ^ tTable3[sBox[w2 & 255] & 255];
            int w3 = ke[inIndex + 3];
            dw[outIndex + 3] = tTable0[sBox[w3 >>> 24] & 255] ^ tTable1[sBox[(w3 >>> 16) & 255] & 255] ^ tTable2[sBox[(w3 >>> 8) & 255] & 255] ^ tTable3[sBox[w3 & 255] & 255];
            outIndex += 4;
            inIndex -= 4;
        }
        dw[outIndex] = ke[inIndex];
        dw[outIndex + 1] = ke[inIndex + 1];
        dw[outIndex + 2] = ke[inIndex + 2];
        dw[outIndex + 3] = ke[inIndex + 3];
        return dw;
    }
}
