package unnamed;

public class Sha1Digest extends BlockDigest {

    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    private int[] words;
    private int wordIndex;

    public Sha1Digest() {
        this.words = new int[80];
        reset();
    }

    public int getDigestLength() {
        return 20;
    }

    protected void processBlock(byte[] message, int index) {
        this.words[(this.wordIndex++)] = ((message[index] & 0xFF) << 24
                | (message[(index + 1)] & 0xFF) << 16
                | (message[(index + 2)] & 0xFF) << 8 | message[(index + 3)]
                & 0xFF);

        if (this.wordIndex == 16) {
            computeDigest();
        }
    }

    private void writeIntBigEndian(int value, byte[] buffer, int offset) {
        buffer[(offset++)] = (byte) (value >>> 24);
        buffer[(offset++)] = (byte) (value >>> 16);
        buffer[(offset++)] = (byte) (value >>> 8);
        buffer[(offset++)] = (byte) value;
    }

    protected void processLength(long bitLength) {
        if (this.wordIndex > 14) {
            computeDigest();
        }
        this.words[14] = (int) (bitLength >>> 32);
        this.words[15] = (int) (bitLength & 0xFFFFFFFF);
    }

    public int finish(byte[] buffer, int offset) {
        finish();

        writeIntBigEndian(this.h0, buffer, offset);
        writeIntBigEndian(this.h1, buffer, offset + 4);
        writeIntBigEndian(this.h2, buffer, offset + 8);
        writeIntBigEndian(this.h3, buffer, offset + 12);
        writeIntBigEndian(this.h4, buffer, offset + 16);

        reset();

        return 20;
    }

    public void reset() {
        super.reset();

        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = -1009589776;

        this.wordIndex = 0;
        for (int i = 0; i != this.words.length; ++i) {
            this.words[i] = 0;
        }
    }

    private int choose(int a, int b, int c) {
        return a & b | ~a & c;
    }

    private int parity(int a, int b, int c) {
        return a ^ b ^ c;
    }

    private int majority(int a, int b, int c) {
        return a & b | a & c | b & c;
    }

    protected void computeDigest() {
        for (int i = 16; i < 80; ++i) {
            int t = this.words[(i - 3)] ^ this.words[(i - 8)] ^ this.words
                    [(i - 14)] ^ this.words[(i - 16)];
            this.words[i] = (t << 1 | t >>> 31);
        }

        int a = this.h0;
        int b = this.h1;
        int c = this.h2;
        int d = this.h3;
        int e = this.h4;

        int idx = 0;

        for (int j = 0; j < 4; ++j) {
            e += ((a << 5 | a >>> 27) + choose(b, c, d) + this.words[(idx++)]
                    + 1518500249);
            b = (b << 30 | b >>> 2);

            d += ((e << 5 | e >>> 27) + choose(a, b, c) + this.words[(idx++)]
                    + 1518500249);
            a = (a << 30 | a >>> 2);

            c += ((d << 5 | d >>> 27) + choose(e, a, b) + this.words[(idx++)]
                    + 1518500249);
            e = (e << 30 | e >>> 2);

            b += ((c << 5 | c >>> 27) + choose(d, e, a) + this.words[(idx++)]
                    + 1518500249);
            d = (d << 30 | d >>> 2);

            a += ((b << 5 | b >>> 27) + choose(c, d, e) + this.words[(idx++)]
                    + 1518500249);
            c = (c << 30 | c >>> 2);
        }

        for (int j = 0; j < 4; ++j) {
            e += ((a << 5 | a >>> 27) + parity(b, c, d) + this.words[(idx++)]
                    + 1859775393);
            b = (b << 30 | b >>> 2);
            d += ((e << 5 | e >>> 27) + parity(a, b, c) + this.words[(idx++)]
                    + 1859775393);
            a = (a << 30 | a >>> 2);
            c += ((d << 5 | d >>> 27) + parity(e, a, b) + this.words[(idx++)]
                    + 1859775393);
            e = (e << 30 | e >>> 2);
            b += ((c << 5 | c >>> 27) + parity(d, e, a) + this.words[(idx++)]
                    + 1859775393);
            d = (d << 30 | d >>> 2);
            a += ((b << 5 | b >>> 27) + parity(c, d, e) + this.words[(idx++)]
                    + 1859775393);
            c = (c << 30 | c >>> 2);
        }

        for (int j = 0; j < 4; ++j) {
            e += ((a << 5 | a >>> 27) + majority(b, c, d) + this.words
                    [(idx++)] - 1894007588);
            b = (b << 30 | b >>> 2);
            d += ((e << 5 | e >>> 27) + majority(a, b, c) + this.words
                    [(idx++)] - 1894007588);
            a = (a << 30 | a >>> 2);
            c += ((d << 5 | d >>> 27) + majority(e, a, b) + this.words
                    [(idx++)] - 1894007588);
            e = (e << 30 | e >>> 2);
            b += ((c << 5 | c >>> 27) + majority(d, e, a) + this.words
                    [(idx++)] - 1894007588);
            d = (d << 30 | d >>> 2);
            a += ((b << 5 | b >>> 27) + majority(c, d, e) + this.words
                    [(idx++)] - 1894007588);
            c = (c << 30 | c >>> 2);
        }

        for (int j = 0; j <= 3; ++j) {
            e += ((a << 5 | a >>> 27) + parity(b, c, d) + this.words[(idx++)]
                    - 899497514);
            b = (b << 30 | b >>> 2);
            d += ((e << 5 | e >>> 27) + parity(a, b, c) + this.words[(idx++)]
                    - 899497514);
            a = (a << 30 | a >>> 2);
            c += ((d << 5 | d >>> 27) + parity(e, a, b) + this.words[(idx++)]
                    - 899497514);
            e = (e << 30 | e >>> 2);
            b += ((c << 5 | c >>> 27) + parity(d, e, a) + this.words[(idx++)]
                    - 899497514);
            d = (d << 30 | d >>> 2);
            a += ((b << 5 | b >>> 27) + parity(c, d, e) + this.words[(idx++)]
                    - 899497514);
            c = (c << 30 | c >>> 2);
        }

        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;

        this.wordIndex = 0;
        for (int i = 0; i < 16; ++i) {
            this.words[i] = 0;
        }
    }
}
