package com.fenvetix.amber.util.time;

/**
 * Bit operations on a long, and on a long[] taken as one bit string (bit i in word i / 64).
 */
public final class Bits {

    private Bits() {
    }

    public static boolean get(int index, long bits) {
        return index >= 0 && index < 64 && (bits & (1L << index)) != 0;
    }

    public static long set(int index, long bits) {
        return bits | (1L << index);
    }

    /**
     * Sets the bits of [from, to).
     */
    public static long set(int from, int to, long bits) {
        for (int i = from; i < to; i++) {
            bits = set(i, bits);
        }
        return bits;
    }

    public static boolean get(int index, long[] bits) {
        return index >= 0 && (index >> 6) < bits.length && get(index & 63, bits[index >> 6]);
    }

    public static void set(int index, long[] bits) {
        bits[index >> 6] = set(index & 63, bits[index >> 6]);
    }

    /**
     * Sets the bits of [from, to).
     */
    public static void set(int from, int to, long[] bits) {
        for (int i = from; i < to; i++) {
            set(i, bits);
        }
    }

    /**
     * @return the first set bit at or after from, -1 when none
     */
    public static int nextSetBit(int from, long bits) {
        if (from >= 64) {
            return -1;
        }
        long rest = bits & (-1L << from);
        return rest == 0 ? -1 : Long.numberOfTrailingZeros(rest);
    }
}
