/*
 * Renders the bytes of a Netty ByteBuf as readable text for logging, and guesses a method name
 * from a buffer for log messages. Printable ASCII, CR, LF and tab are kept as they are, and every
 * other byte becomes a \xNN escape. Buffers longer than 20 bytes are abandoned for a length
 * summary once too many bytes are non-printable. extractMethodName first looks for an identifier
 * followed by the bytes "ur", 0x00, 0x12. Failing that, it takes the text up to the second space,
 * and it returns an empty string if the result has too many non-printable characters.
 */
package com.torlelin.cloudagent.api.netty4;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

public abstract class MessageToString {
    private static final int MAX_UNCHECKED_MESSAGE_LENGTH = 20;
    private static final double ABRACADABRA_SYMBOLS_THRESHOLD = 0.3;

    public static String messageAsString(ByteBuf msg) {
        byte[] arr = ByteBufUtil.getBytes(msg);
        // Capacity is four chars per byte because an escaped byte such as "\x05" is four chars
        // long.
        StringBuilder sb = new StringBuilder(arr.length * 4);
        if (arr.length > MAX_UNCHECKED_MESSAGE_LENGTH) {
            int nAbracadabraBytes = 0;
            // With a 21-byte message, ceil(21 * 0.3) = 7, so the seventh non-printable byte ends
            // the loop and the summary is returned.
            int maxAbracadabraBytes = (int)Math.ceil(arr.length * ABRACADABRA_SYMBOLS_THRESHOLD);
            //looks like a long binary message. Verify it a little bit
            for (byte b : arr) {
                if (isBytePresentationStraight(b))
                    sb.append((char) b);
                else if (++nAbracadabraBytes >= maxAbracadabraBytes)
                    return "Binary message of length=" + arr.length;
                else
                    sb.append((b & 0xFF) > 0x0F ? "\\x" : "\\x0").append(Integer.toString(b & 0xFF, 0x10));
            }
        } else {
            // Messages of 20 bytes or fewer are always escaped in full, with no limit on
            // non-printable bytes.
            for (byte b : arr) {
                if (isBytePresentationStraight(b))
                    sb.append((char) b);
                else
                    sb.append((b & 0xFF) > 0x0F ? "\\x" : "\\x0").append(Integer.toString(b & 0xFF, 0x10));
            }
        }
        return sb.toString();
    }

    /**
     *
     * Extracts method name from ByteBuf in a heuristic manner. This function is only intended for making logging messages
     */
    public static String extractMethodName(ByteBuf buffer) {
        byte[] bb = ByteBufUtil.getBytes(buffer);
        // An empty result means no identifier followed by "ur", 0x00, 0x12 was found.
        String candidate = detectJavaMethodName(bb);
        if (candidate.isEmpty())
            candidate = getStringBetweenFirstTwoSpacechars(bb);
        return avoidGibberish(candidate);
    }

    private static String detectJavaMethodName(byte[] bb) {
        int candidateIdx = -1;
        String candidate = "";
        int longestLen = -1;
        // Tracks the start index of the current identifier run and keeps the longest run that ends
        // in the marker pattern. A byte above 0x7F is negative when passed to Character, so it
        // never starts or continues a run.
        for (int idx = 0; idx < bb.length; ++idx) {
            byte b = bb[idx];
            if (candidateIdx == -1) {
                if (Character.isJavaIdentifierStart(b))
                    candidateIdx = idx;
            } else if (!Character.isJavaIdentifierPart(b)) {
                //identifier ending with "ur" followed by the bytes 0x00 0x12
                if (b == 0 && idx > 2 && idx + 1 < bb.length && bb[idx + 1] == 0x12 && bb[idx - 2] == 'u' && bb[idx - 1] == 'r') {
                    if (idx - candidateIdx > longestLen) {
                        // For "doWorkur" followed by 0x00 0x12, the run starts at 0 and the zero
                        // byte is at index 8. The name is 8 - 0 - 2 = 6 bytes, "doWork", and 8 is
                        // stored as the length to beat.
                        candidate = new String(bb, candidateIdx, idx - candidateIdx - 2);   //2 = "ur".length
                        longestLen = idx - candidateIdx;
                    }
                    // Skips the 0x12 byte so it is not examined as a possible identifier start.
                    ++idx;
                }
                // Any byte that is not an identifier part ends the run, whether or not it matched
                // the pattern.
                candidateIdx = -1;
            }
        }
        return candidate;
    }

    private static String getStringBetweenFirstTwoSpacechars(byte[] bb) {
        // Decodes with the platform default charset.
        String s = new String(bb);
        int idx = s.indexOf(' ');
        // A space at index 0 gives idx 0 and fails this check, so the method returns an empty
        // string. For "GET /path HTTP/1.1" the result is "GET /path".
        if (idx > 0) {
            idx = s.indexOf(' ', idx + 1);
            if (idx > 0)
                return s.substring(0, idx);
        }
        return "";
    }

    private static String avoidGibberish(String str) {
        // For a 10-char string the limit is ceil(3.0) = 3, so the third bad char rejects it. For a
        // 1-char string, a single bad char is enough.
        int maxAbracadabraBytes = (int)Math.ceil(str.length() * ABRACADABRA_SYMBOLS_THRESHOLD);
        int nAbracadabraBytes = 0;
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            // Chars above 0x7F are tested first because the byte cast would wrap them into a
            // different value before the printable check.
            if (c > 0x7F || !isBytePresentationStraight((byte)c)) {
                //it looks like a string on a low-key binary. Check for some abracadabra symbols
                if (++nAbracadabraBytes >= maxAbracadabraBytes)
                    return "";
            }
        }
        return str;
    }

    private static boolean isBytePresentationStraight(byte b) {
        // Printable ASCII 0x20-0x7E, plus CR, LF and tab.
        return (b >= 0x20 && b <= 0x7E) || b == 0x0D || b == 0x0A || b == 0x09;
    }
}
