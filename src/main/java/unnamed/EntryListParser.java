/*
 * Parses a compact text into TypedText entries collected in a Vector. After Codes.normalize,
 * characters 1 and 2 must hold the decimal protocol version. Each entry then has a length letter
 * ('a' is 0), that many hex digits of id, two hex digits of text size, and the text itself. A
 * malformed part raises AppException and a version mismatch raises OutOfRangeException; entries
 * parsed before a failure stay in the vector.
 */
package unnamed;

import java.util.Vector;

/**
 * Parses a compact message: a version number followed by entries, each made of a
 * hexadecimal id and a length-prefixed text.
 */

public class EntryListParser extends ValidatedField {
    private static byte protocolVersion = 0;

    private final Vector entries = new Vector();

    protected EntryListParser() {

    }

    protected void parseEntries(String message)
        throws AppException, ServiceException, OutOfRangeException {

        int pos;
        int endPos;
        String text;

        text = Codes.normalize(message);

        // A text of three characters or fewer cannot hold the skipped first character and the two
        // version digits.
        if (text.length() <= 3)
            throw new AppException(errorMessage);

        // Character 0 is skipped; the version is read from characters 1 and 2, so "x00..." gives
        // 0, which matches protocolVersion.
        pos = 1;
        endPos = text.length();
        try {
            if (Integer.parseInt(text.substring(pos, pos + 2)) != protocolVersion) {
                throw new OutOfRangeException(rangeMessage);
            }
        }
        catch (NumberFormatException ex) {
            throw new AppException();
        }

        pos += 2;

        // The loop stops when four or fewer characters remain after pos, so a shorter tail is
        // ignored.
        for (; pos + 3 < endPos;) {
            // Example entry "c1f05hello": 'c' gives length 2, the id "1f" is 31, the size "05" is
            // 5, and the text is "hello". A leading '0' is skipped before each hex field is
            // parsed.
            int length = text.charAt(pos++) - 'a';
            if (pos + length >= endPos) {
                throw new AppException();
            }

            int fragmentId;
            try {
                if (text.charAt(pos) != '0') {
                    fragmentId = Integer.parseInt(text.substring(pos, pos + length), 16);
                } else {
                    fragmentId = Integer.parseInt(text.substring(pos + 1, pos + length), 16);
                }
            } catch (NumberFormatException ex) {
                throw new AppException();
            }

            pos += length;
            if (pos + 2 >= endPos) {
                throw new AppException();
            }
            int size;
            try {
                if (text.charAt(pos) != '0') {
                    size = Integer.parseInt(text.substring(pos, pos + 2), 16);
                } else {
                    size = Integer.parseInt(text.substring(pos + 1, pos + 2), 16);
                }
            } catch (NumberFormatException ex) {
                throw new AppException();
            }

            pos += 2;
            // The text may end exactly at endPos, which is why this check uses > while the earlier
            // ones use >=.
            if (pos + size > endPos) {
                throw new AppException(errorMessage);
            }
            String fragmentText;
            fragmentText = new String(text.substring(pos, pos + size));
            pos += size;

            entries.addElement(new TypedText(fragmentText, fragmentId));
        }
    }

    public Vector getEntries() {
        return entries;
    }
}
