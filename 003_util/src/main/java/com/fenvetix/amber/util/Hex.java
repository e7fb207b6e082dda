/*
 * Converts bytes, strings, primitives and serialized objects to and from uppercase hex text, and
 * writes or parses hex dumps. A dump line holds an 8-digit lowercase offset, then up to 16 bytes
 * as lowercase hex in two groups of eight, then padding so the text column starts at character 60,
 * then the bytes as printable ASCII with '.' for the rest. The dump routines pass an int[2] to
 * printLine: slot RUNNING_COUNT is the offset of the next line and slot UNWRITTEN_LINE_COUNT the
 * lines buffered since the last flush. readDumpStream parses the hex columns of such text back
 * into bytes.
 */
package com.fenvetix.amber.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * Hex
 * <pre>
 * 二进制数据十六进制表示字符串转换
 */
public class Hex {
    /**
     * 将字节转换成对应的16进制字符 only support 0 to f or A to F
     */
    protected static final byte[] hexval = {
        (byte) '0', (byte) '1', (byte) '2', (byte) '3', 
        (byte) '4', (byte) '5', (byte) '6', (byte) '7', 
        (byte) '8', (byte) '9', (byte) 'A', (byte) 'B', 
        (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F'
    };

    /**
     * Encode a string to hex.
     */
    public static String encodeString(String s) {
        // getBytes uses the platform default charset, so non-ASCII text can encode differently
        // across platforms; decodeString relies on the same default.
        return encode(s.getBytes());
    }

    public static String encode(byte[] s) {
        return encode(s, 0, s.length);
    }

    /**
     * Encode a byte array to Hex.
     */
    public static String encode(byte[] s, int offset, int length) {
        int c;
        // Two hex characters per byte; offset and length must lie within s or indexing throws.
        StringBuffer b = new StringBuffer(length * 2);
        for (int i = offset; i < (offset + length); i++) {
            c = s[i];
            // c is the sign-extended byte, but masking keeps only the wanted nibble, e.g. byte -1
            // gives indexes 15 and 15, so "FF".
            b.append((char) hexval[(c & 0xf0) >> 4]);
            b.append((char) hexval[(c & 0x0f) >> 0]);
        }
        return b.toString();
    }

    public static String encodeByte(byte b) {
        StringBuffer sb = new StringBuffer(2);
        sb.append((char) hexval[(b & 0xf0) >> 4]);
        sb.append((char) hexval[(b & 0x0f) >> 0]);
        return sb.toString();
    }

    public static String encodeShort(short s) {
        StringBuffer sb = new StringBuffer(4);
        // The short widens to int with sign extension; each mask discards the extended bits, so
        // every index stays in 0..15 and 0x1234 prints "1234".
        sb.append((char) hexval[(s & 0xf000) >> 12]);
        sb.append((char) hexval[(s & 0x0f00) >> 8]);
        sb.append((char) hexval[(s & 0x00f0) >> 4]);
        sb.append((char) hexval[(s & 0x000f) >> 0]);
        return sb.toString();
    }

    public static String encodeInt(int i) {
        StringBuffer sb = new StringBuffer(8);
        // Unsigned shift here because for a negative int the masked value keeps the sign bit and
        // >> would give a negative index; the lower masks clear that bit, so >> is enough.
        sb.append((char) hexval[(i & 0xf0000000) >>> 28]);
        sb.append((char) hexval[(i & 0x0f000000) >> 24]);
        sb.append((char) hexval[(i & 0x00f00000) >> 20]);
        sb.append((char) hexval[(i & 0x000f0000) >> 16]);
        sb.append((char) hexval[(i & 0x0000f000) >> 12]);
        sb.append((char) hexval[(i & 0x00000f00) >> 8]);
        sb.append((char) hexval[(i & 0x000000f0) >> 4]);
        sb.append((char) hexval[(i & 0x0000000f) >> 0]);
        return sb.toString();
    }

    public static String encodeLong(long l) {
        StringBuffer sb = new StringBuffer(16);
        // High 32 bits first, then low 32 bits, e.g. 0x100000002L gives "00000001" + "00000002".
        sb.append(encodeInt((int) ((l & ~0xffffffffL) >> 32)));
        sb.append(encodeInt((int) (l & 0xffffffffL) >> 0));
        return sb.toString();
    }

    /**
     * Decode a hex string.
     */
    public static byte[] decode(String s) {
        int length = s.length();
        return decode(s, length);
    }

    /**
     * Decode a hex string.
     */
    static byte[] decode(String s, int length) {
        // Only the first length characters are used; a shorter string makes getChars throw
        // StringIndexOutOfBoundsException.
        if (length % 2 == 1) {
            throw new IllegalArgumentException("String has odd length " + length);
        }
        byte[] b = new byte[length / 2];
        char[] c = new char[length];
        // Uppercasing lets lowercase input match the uppercase table in decodeNibble.
        s.toUpperCase().getChars(0, length, c, 0);
        for (int i = 0; i < length; i += 2) {
            // Each pair of characters forms one byte, high nibble first, e.g. "3c" becomes 3<<4 |
            // 12 = 0x3C.
            b[i / 2] = (byte) ((decodeNibble(c[i]) << 4) & 0xf0 | decodeNibble(c[i + 1]) & 0x0f);
        }
        return b;
    }

    public static byte decodeByte(String s) {
        // Reads only the first two characters; any further characters are ignored.
        return decode(s, 2)[0];
    }

    public static String decodeString(String s) {
        byte[] bytes = decode(s);
        // Bytes become text in the platform default charset, mirroring encodeString.
        return new String(bytes);
    }

    public static short decodeShort(String s) {
        byte[] bytes = decode(s, 4);
        // Big-endian: "1234" gives bytes 0x12 and 0x34, then the short 0x1234; masking drops each
        // byte's sign extension.
        int ret = (bytes[0] & 0x000000ff) << 8;
        ret += (bytes[1] & 0x000000ff);
        return (short) ret;
    }

    public static int decodeInt(String s) {
        byte[] bytes = decode(s, 8);
        int ret = (bytes[0] & 0x000000ff) << 24;
        ret += (bytes[1] & 0x000000ff) << 16;
        ret += (bytes[2] & 0x000000ff) << 8;
        ret += (bytes[3] & 0x000000ff);
        return ret;
    }

    public static long decodeLong(String s) {
        // The first eight characters are the high half and the next eight the low half; masking
        // low stops its sign extension, e.g. "0000000180000000" yields 0x180000000L rather than a
        // negative value.
        long high = decodeInt(s);
        long low = decodeInt(s.substring(8));
        return (high << 32) | (low & 0xffffffffL);
    }

    /**
     * Convert one tuple of hex to binary.
     */
    protected static byte decodeNibble(char c) {
        // The matching table index is the nibble value, so 'A' returns 10; a character matching no
        // entry throws.
        for (byte i = 0; i < hexval.length; i++) {
            if ((byte) c == hexval[i]) {
                return i;
            }
        }
        throw new IllegalArgumentException("\"" + c + "\"" + " does not represent a nibble.");
    }
    
    /**
     * 对象序列化为hex.
     * 对象必须可以序列化
     */
    public static String encodeObject(Object obj) {
        String valueStr = null;
        try {
            byte[] barr = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Standard Java serialization; a non-serializable object fails with an IOException
            // that is rethrown unchecked.
            ObjectOutputStream s = new ObjectOutputStream(out);
            s.writeObject(obj);
            s.flush();
            barr = out.toByteArray();

            valueStr = encode(barr);
        } catch (IOException ie) {
            throw new RuntimeException(ie);
        }
        return valueStr;
    }

    /**
     * hex转对象
     * 
     * @param bytes
     *            hex字符串
     * @return Object
     */
    public static Object decodeObject(String bytes) {
        // Invalid hex throws IllegalArgumentException here, before the try; stream or class errors
        // below are wrapped in the same exception type.
        byte[] barr = decode(bytes);
        Object obj = null;
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(barr);
            ObjectInputStream sin = new ObjectInputStream(in);
            obj = sin.readObject();
        } catch (Exception ie) {
            throw new IllegalArgumentException(ie.getMessage(), ie);
        }
        return obj;
    }

    private static char charFromHexDigit(int digit) {
        // Expects 0..15 and yields lowercase digits, so dump text is lowercase while encode output
        // is uppercase.
        if (digit >= 0 && digit <= 9) {
            return (char) (digit + '0');
        }
        return (char) (digit - 10 + 'a');
    }

    /**
     * 输出一行, 假定长度小于等于16字节.
     */
    private static void printLine(byte[] inLine, int offset, int lineLength, OutputStream outBuffer, int[] counts)
            throws IOException {

        // 输出行首数字,固定8位
        for (int d = 0; d < 8; d++) {
            // 右移4位=除16.左边位数0,7-d,得到了最高到最低的16进制数
            // 四位一组得到一个16内的数
            int digitValue = (counts[RUNNING_COUNT] >> (4 * (7 - d))) % (16);
            // java无符号unsigned byte补够位数
            outBuffer.write(charFromHexDigit(digitValue >= 0 ? digitValue : 16 + digitValue));
        }

        // The offset digits just written come from counts[RUNNING_COUNT], one nibble each from the
        // top, with negative remainders lifted by 16, e.g. offset 416 prints 000001a0. Next come a
        // space, then each byte as two hex digits and a space, with an extra space before bytes 0
        // and 8 to form two groups of eight.
        outBuffer.write(' ');
        int extra = 0;
        for (int x = 0; x < lineLength; x++) {
            if (x % 8 == 0) {
                outBuffer.write(' ');
                extra++;
            }
            byte by = inLine[x + offset];
            // Maps the signed byte to 0..255, e.g. -1 becomes 255 and prints as "ff".
            int unsigned = by >= 0 ? (int) by : 256 + by;
            outBuffer.write(charFromHexDigit(unsigned / 16));
            outBuffer.write(charFromHexDigit(unsigned % 16));
            outBuffer.write(' ');
        }
        // A line of up to eight bytes got only one group space, so one more is added. With the
        // trailing padding, the text column starts at character 60 for any length from 1 to 16,
        // e.g. 5 bytes give 9 + 1 + 15 + 1 + 34 = 60.
        if (extra < 2) {
            outBuffer.write(' ');
        }

        // Write appropriate trailing space
        for (int x = 0; x < 1 + (bytesPerLine - lineLength) * 3; x++) {
            outBuffer.write(' ');
        }

        // Write the actual lineData data
        for (int x = 0; x < lineLength; x++) {
            // Casting a negative byte to char sign-extends it to 0xFF80 or above, so the test
            // below prints '.' for such bytes as well as for control characters and DEL.
            char v = (char) inLine[x + offset];
            // don't show high bit characters that might do something
            // to the display
            if ((v < 0x20) || (v >= 0x7f)) {
                outBuffer.write('.');
            } else {
                outBuffer.write(v);
            }
        }
        outBuffer.write('\n');
        // Counts lines still in the buffer so flush knows when to write them out.
        counts[UNWRITTEN_LINE_COUNT]++;
    }

    private static void flush(ByteArrayOutputStream outBuffer, int[] counts, OutputStream out) throws IOException {
        // Writes and clears the buffer only once 100 lines have accumulated; the caller writes any
        // remainder at the end.
        if (counts[UNWRITTEN_LINE_COUNT] >= maxUnwrittenLineCount) {
            outBuffer.writeTo(out);
            outBuffer.reset();
            counts[UNWRITTEN_LINE_COUNT] = 0;
        }
    }

    /**
     * 输出二进制流hex.
     */
    public static void dump(InputStream in, OutputStream out) {
        // 输出缓冲区
        ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(bufferSize);
        int[] counts = new int[2];
        try {
            // read in a buffer
            byte inBuf[] = new byte[bufferSize];
            int count;
            // Each read is formatted on its own: a 20-byte read gives one full line and one 4-byte
            // line, so short lines can appear mid-stream, while RUNNING_COUNT keeps offsets
            // continuous. The loop ends at end of stream (-1) or on a zero-byte read.
            while ((count = in.read(inBuf)) > 0) {
                int bytesToWrite = count;
                int writePos = 0;
                while (bytesToWrite >= bytesPerLine) {
                    printLine(inBuf, writePos, bytesPerLine, outBuffer, counts);
                    // 输出行满,写文件并清空
                    flush(outBuffer, counts, out);
                    writePos += bytesPerLine;
                    bytesToWrite -= bytesPerLine;
                    // Advanced after printing, so each line shows the offset of its first byte.
                    counts[RUNNING_COUNT] += bytesPerLine;
                }

                if (bytesToWrite > 0) {
                    printLine(inBuf, writePos, bytesToWrite, outBuffer, counts);
                    flush(outBuffer, counts, out);
                    counts[RUNNING_COUNT] += bytesToWrite;
                }
            }
            // Writes the lines still buffered below the flush threshold; out itself is neither
            // flushed nor closed.
            outBuffer.writeTo(out);
        } catch (IOException e) {
            throw new RuntimeException("error io operation.", e);
        }
    }

    /**
     * 输出二进制流hex.
     */
    public static void dump(byte[] bytes, int offset, int length, OutputStream outBuffer) {
        int[] counts = new int[2];
        try {
            byte inBuf[] = bytes;
            int bytesToWrite = length;
            int writePos = offset;
            while (bytesToWrite >= bytesPerLine) {
                printLine(inBuf, writePos, bytesPerLine, outBuffer, counts);
                writePos += bytesPerLine;
                bytesToWrite -= bytesPerLine;
                counts[RUNNING_COUNT] += bytesPerLine;
            }

            if (bytesToWrite > 0) {
                // Lines go straight to the given stream, with no batching.
                printLine(inBuf, writePos, bytesToWrite, outBuffer, counts);
            }
        } catch (IOException e) {
            throw new RuntimeException("error io operation.", e);
        }
    }
    public static void dump(byte[] bytes, int offset, int length) {
    	// Flushing System.out afterwards makes the dump appear at once.
    	dump(bytes, offset, length, System.out);
    	System.out.flush();
    }

    public static void dump(byte[] bytes, OutputStream out) {
        dump(bytes, 0, bytes.length, out);
    }
    
    public static void dump(byte[] bytes) {
    	dump(bytes, 0, bytes.length, System.out);
    	System.out.flush();
    }

    /**
     * Produces the same layout as the OutputStream overload but appends to a StringBuffer, so
     * toDumpString output can be parsed by readDumpStream.
     */
    private static void printLine(byte[] inLine, int offset, int lineLength, StringBuffer outBuffer, int[] counts) {

        // 输出行首数字,固定8位
        for (int d = 0; d < 8; d++) {
            // 右移4位=除16.左边位数0,7-d,得到了最高到最低的16进制数
            // 四位一组得到一个16内的数
            int digitValue = (counts[RUNNING_COUNT] >> (4 * (7 - d))) % (16);
            // java无符号unsigned byte补够位数
            outBuffer.append(charFromHexDigit(digitValue >= 0 ? digitValue : 16 + digitValue));
        }

        outBuffer.append(' ');
        int extra = 0;
        for (int x = 0; x < lineLength; x++) {
            if (x % 8 == 0) {
                outBuffer.append(' ');
                extra++;
            }
            byte by = inLine[x + offset];
            int unsigned = by >= 0 ? (int) by : 256 + by;
            outBuffer.append(charFromHexDigit(unsigned / 16));
            outBuffer.append(charFromHexDigit(unsigned % 16));
            outBuffer.append(' ');
        }
        if (extra < 2) {
            outBuffer.append(' ');
        }

        // Write appropriate trailing space
        for (int x = 0; x < 1 + (bytesPerLine - lineLength) * 3; x++) {
            outBuffer.append(' ');
        }

        // Write the actual lineData data
        for (int x = 0; x < lineLength; x++) {
            // Sign-extended negative bytes fail the printable test and show as '.'.
            char v = (char) inLine[x + offset];
            // don't show high bit characters that might do something
            // to the display
            if ((v < 0x20) || (v >= 0x7f)) {
                outBuffer.append('.');
            } else {
                outBuffer.append(v);
            }
        }
        outBuffer.append('\n');
        counts[UNWRITTEN_LINE_COUNT]++;
    }

    /**
     * Same line loop as the stream overload; offsets in the output start at 0 whatever offset is.
     */
    public static void dump(byte[] bytes, int offset, int length, StringBuffer outBuffer) {
        int[] counts = new int[2];
        byte inBuf[] = bytes;
        int bytesToWrite = length;
        int writePos = offset;
        while (bytesToWrite >= bytesPerLine) {
            printLine(inBuf, writePos, bytesPerLine, outBuffer, counts);
            writePos += bytesPerLine;
            bytesToWrite -= bytesPerLine;
            counts[RUNNING_COUNT] += bytesPerLine;
        }

        if (bytesToWrite > 0) {
            printLine(inBuf, writePos, bytesToWrite, outBuffer, counts);
        }
    }

    public static void dump(byte[] bytes, StringBuffer outBuffer) {
        dump(bytes, 0, bytes.length, outBuffer);
    }

    public static String toDumpString(byte[] bytes, int offset, int length) {
        // One line per 16 bytes, each ending in a newline; an empty range gives an empty string.
        StringBuffer outBuffer = new StringBuffer();
        dump(bytes, offset, length, outBuffer);
        return outBuffer.toString();
    }

    public static String toDumpString(byte[] bytes) {
        StringBuffer outBuffer = new StringBuffer();
        dump(bytes, 0, bytes.length, outBuffer);
        return outBuffer.toString();
    }
    
    /**
     * 将dump之后的文本流转换成物理字节数组！
     */
    public static byte[] readDumpStream(InputStream in) {
        // Reads with the platform default charset; dump text is plain ASCII, so the hex digits
        // come through unchanged.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
        try {
            String line = null;
            byte bb;
            String b;

            while ((line = reader.readLine()) != null) {
                // Lines shorter than 10 characters hold no hex bytes and are skipped, which also
                // passes over blank lines.
                if (line.length() < 10) {
                    continue;
                }

                // Characters 10 to 57 hold the hex pairs of a full line (first byte at 10,
                // sixteenth at 56-57), so the offset and the ASCII column at 60 are excluded;
                // padding spaces disappear in tokenizing.
                String innerLine = line.substring(10, Math.min(58, line.length()));
                StringTokenizer token = new StringTokenizer(innerLine, " ");
                while (token.hasMoreTokens()) {
                    b = token.nextToken();
                    // parseInt gives 0..255 and the cast wraps it back to a signed byte, e.g. "ff"
                    // becomes -1.
                    bb = (byte) Integer.parseInt(b, 16);
                    out.write(bb);
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("error io operation.", e);
        }
    }

    /**
     * Bytes per dump line; the padding arithmetic in printLine and the column range in
     * readDumpStream assume 16.
     */
    private static final int bytesPerLine = 16;
    private static final int PADDING = 1;
    private static final int bufferSize = 1024;
    /**
     * Lines the stream dump buffers before writing them out.
     */
    private static final int maxUnwrittenLineCount = 100;
    /**
     * Index in the counts array of the offset of the next line.
     */
    private static final int RUNNING_COUNT = 0;
    /**
     * Index in the counts array of lines written to the buffer since its last flush.
     */
    private static final int UNWRITTEN_LINE_COUNT = 1;

    /**
     * Dumps the file named by the single argument to standard output; any other argument count
     * prints usage.
     */
    public static final void main(String args[]) {
        if (args.length == 1) {
            try {
                FileInputStream inStream = new FileInputStream(args[0]);
                Hex.dump(inStream, System.out);
                inStream.close();
            } catch (FileNotFoundException e) {
                System.out.println("File \"" + args[0] + "\" not found");
            } catch (IOException e) {
                System.out.println("error closing file");
            }
        } else {
            System.out.println("usage:" + "\n  java Hex <filename>\n");
        }
    }
}
