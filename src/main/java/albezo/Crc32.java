/*
 * Computes the table-driven, reflected CRC-32 over a byte range, and builds the 256-entry table on
 * first use.
 */
package albezo;

/**
 * The CRC-32 that PNG chunks carry (the same value as java.util.zip.CRC32, which CLDC lacks).
 */
public final class Crc32 {
    private static int[] table;

    static int checksum(byte[] data, int offset, int length) {
        if (table == null) {
            int[] t = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // 0xEDB88320 is the bit-reversed CRC-32 polynomial.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                t[n] = c;
            }
            table = t;
        }
        // The value starts at all ones and is inverted at the end, as CRC-32 requires.
        int crc = -1;
        for (int i = offset; i < offset + length; i++) {
            // The & 0xFF drops the sign extension of the byte before it indexes the table.
            crc = table[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc;
    }
}
