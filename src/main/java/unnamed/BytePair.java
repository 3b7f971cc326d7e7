/*
 * Holds two byte arrays and returns them exactly as passed in, without copying.
 */
package unnamed;

/**
 * Pair of byte arrays.
 */

public final class BytePair {
    private byte[] first;
    private byte[] second;

    public BytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }

    public byte[] getFirst() {
        return first;
    }

    public byte[] getSecond() {
        return second;
    }
}
