/*
 * Orders byte arrays by length first, then by their first differing byte.
 */
package ru.ralretec;

import java.util.Comparator;

public final class ByteArrayComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        byte[] left = (byte[]) first;
        byte[] right = (byte[]) second;
        // shorter arrays sort first, equal lengths compare byte by byte
        if (left.length != right.length) {
            // For example, lengths 2 and 3 give -1, so the shorter array sorts first whatever its
            // contents.
            return left.length - right.length;
        }
        for (int i = 0; i < left.length; i++) {
            byte leftByte = left[i];
            byte rightByte = right[i];
            if (leftByte != rightByte) {
                // Java bytes are signed, so 0x80 (-128) sorts before 0x01 (1).
                return leftByte - rightByte;
            }
        }
        return 0;
    }
}
