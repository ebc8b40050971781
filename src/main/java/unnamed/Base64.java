/*
 * Converts between byte arrays and standard Base64 text, using the A–Z, a–z, 0–9, '+', '/'
 * alphabet with '=' padding. Encoding takes the input three bytes at a time, packs each group into
 * a 24-bit block and emits four characters. Decoding reverses this four characters at a time. Null
 * input encodes to an empty string, and null or empty text decodes to an empty array.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("all")
public class Base64 {

    public Base64() {
    }

    public static String encode(byte[] buffer) {
        if(buffer == null) {
            return "";
        } else {
            StringBuffer str = new StringBuffer();

            for(int i = 0; i < buffer.length; i += 3) {
                str.append(encodeBlock(buffer, i));
            }

            return str.toString();
        }
    }

    public static byte[] decode(String data) {
        byte[] buffer = null;
        if(data != null && data.length() != 0) {
            int padding = 0;
            // count trailing '=' padding characters
            for(int pos = data.length() - 1; data.charAt(pos) == '='; --pos) {
                ++padding;
            }

            // Four characters carry three bytes, so length*6/8 gives the byte count before
            // padding; e.g. "TWE=" yields 4*6/8 - 1 = 2 bytes.
            buffer = new byte[data.length() * 6 / 8 - padding];
            int buffer_index = 0;

            for(int i = 0; i < data.length(); i += 4) {
                int sextet_a = decodeSextet(data.charAt(i));
                int sextet_b = decodeSextet(data.charAt(i + 1));
                int sextet_c = decodeSextet(data.charAt(i + 2));
                int sextet_d = decodeSextet(data.charAt(i + 3));
                // Packs the four 6-bit values into one 24-bit integer, with the first character in
                // the high bits.
                int triple = (sextet_a << 18) + (sextet_b << 12) + (sextet_c << 6) + sextet_d;

                for(int j = 0; j < 3; ++j) {
                    // Skips positions beyond the computed length, which drops the zero bytes that
                    // '=' padding produces in the last group.
                    if(buffer_index + j < buffer.length) {
                        buffer[buffer_index + j] = (byte)(triple >> 8 * (2 - j) & 255);
                    }
                }

                buffer_index += 3;
            }
        } else {
            buffer = new byte[0];
        }

        return buffer;
    }

    public static String encodeUtf8(String str) {
        try {
            return encode(str.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    protected static char[] encodeBlock(byte[] raw, int offset) {
        int block = 0;
        // slack counts the bytes after offset: 0 means one input byte is left, 1 means two, and 2
        // or more means a full group; end caps the read at three bytes.
        int slack = raw.length - offset - 1;
        int end = slack >= 2?2:slack;

        for(int i = 0; i <= end; ++i) {
            byte b = raw[offset + i];
            // Converts the signed byte to 0..255 so a negative value does not spread sign bits
            // into the block.
            int neuter = b < 0?b + 256:b;
            block += neuter << 8 * (2 - i);
        }

        char[] base64 = new char[4];

        for(int i = 0; i < 4; ++i) {
            int sixbit = block >>> 6 * (3 - i) & 63;
            base64[i] = encodeSextet(sixbit);
        }

        // One input byte pads the last two chars, two bytes pad only the last.
        if(slack < 1) {
            base64[2] = '=';
        }

        if(slack < 2) {
            base64[3] = '=';
        }

        return base64;
    }

    protected static char encodeSextet(int sextet) {
        return sextet >= 0 && sextet <= 25?(char)('A' + sextet):(sextet >= 26 && sextet <= 51?(char)('a' + (sextet - 26)):(sextet >= 52 && sextet <= 61?(char)('0' + (sextet - 52)):(sextet == 62?'+':(sextet == 63?'/':'?'))));
    }

    protected static int decodeSextet(char ch) {
        // '=' maps to 0 so padding adds no bits to the decoded triple.
        return ch >= 'A' && ch <= 'Z'?ch - 'A':(ch >= 'a' && ch <= 'z'?ch - 'a' + 26:(ch >= '0' && ch <= '9'?ch - '0' + 52:(ch == '+'?62:(ch == '/'?63:(ch == '='?0:-1)))));
    }
}
