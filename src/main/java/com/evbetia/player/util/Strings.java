/*
 * Collects string helpers for the player: URL and query encoding, Base64, AES encryption with a
 * text envelope, hashes, a decode-only Windows-1255 charset, truncation, BOM handling, Properties
 * round-trips, glob-to-regex conversion and size formatting. The methods are static and mostly
 * independent. cencode and cdecode share one envelope format, skipBOM reads through readStream,
 * and the two-argument globToRegex feeds each pattern into the builder-based overload. The static
 * block fills extraCharsets once when the class loads, and getExtraCharset and
 * isExtraCharsetSupported only read it.
 */
package com.evbetia.player.util;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

public class Strings {
    
    public static final Charset UTF8 = Charset.forName("UTF-8");
    
    /**
     * One shared Gson instance; Gson is thread-safe, so callers can reuse it instead of building
     * their own.
     */
    public static final Gson GSON = new Gson();
    
    /**
     * Uses form encoding in UTF-8, so spaces become + and reserved characters become %XX
     * sequences.
     */
    public static String encodeUrl(String str) {
        try {
            return URLEncoder.encode(str, UTF8.name());
        } catch (UnsupportedEncodingException e) {
            // will never happen
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Joins key=value pairs with & in the map's iteration order, encoding both sides, then drops
     * the trailing &. An empty map gives an empty builder. The builder itself is returned as the
     * CharSequence.
     */
    public static CharSequence buildQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(encodeUrl(entry.getKey()));
            sb.append("=");
            sb.append(encodeUrl(entry.getValue()));
            sb.append("&");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length()-1);
        }
        return sb;
    }

    static final Random RANDOM = new Random();

    /**
     * A separate SecureRandom that the shown code uses only to generate IVs for cencode.
     */
    private static final SecureRandom IV_RANDOM = new SecureRandom();

    public static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64Decode(String encoded) {
        return Base64.getDecoder().decode(encoded);
    }

    /* cryptography */
    
    public static CharSequence cencode(String key, String input) {
        // Output is base64(iv) + '_' + base64(ciphertext). The standard Base64 alphabet has no
        // underscore, so cdecode can split on it. A fresh IV on each call makes equal inputs
        // encrypt to different strings. Any failure becomes an unchecked RuntimeException.
        try {
            // random iv
            final byte[] iv;

            iv = new byte[16];
            IV_RANDOM.nextBytes(iv);

            final IvParameterSpec vec = new IvParameterSpec(iv);

            // md5 hash of the key
            final byte[] bytesMd5 = DigestUtils.md5(key);
            // The 16-byte MD5 digest of the key gives an AES-128 key, so a key string of any
            // length works; cdecode must derive the key the same way.
            final SecretKeySpec spec = new SecretKeySpec(bytesMd5, "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, spec, vec);
            final byte[] bytes = cipher.doFinal(input.getBytes(UTF8.name()));
            return base64(iv) + "_" + base64(bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static CharSequence cdecode(String key, String input) {
        try {

            // Only the first two parts are used, and fewer than two makes the call fail. A wrong
            // key or damaged data usually fails in doFinal on the padding check. All errors are
            // rethrown unchecked.
            final String[] parts = input.split("_");
            if (parts.length < 2) {
                throw new Exception("invalid data");
            }

            final byte[] iv = base64Decode(parts[0]);
            final IvParameterSpec vec = new IvParameterSpec(iv);

            final String input2 = parts[1];

            // md5 hash of the key
            final byte[] bytesMd5 = DigestUtils.md5(key);
            final SecretKeySpec spec = new SecretKeySpec(bytesMd5, "AES");
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, spec, vec);
            final byte[] bytes2 = cipher.doFinal(base64Decode(input2));
            return new String(bytes2, UTF8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hashes the bytes in the platform default charset and returns 32 lowercase hex characters.
     */
    public static String md5(String str) {
        return DigestUtils.md5Hex(str.getBytes());
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lowercase hex characters.
     */
    public static String sha256(String str) {
        try {
            final MessageDigest instance = java.security.MessageDigest.getInstance("SHA-256");
            final byte[] bytes = instance.digest(str.getBytes(Strings.UTF8));
            return new String(Hex.encodeHex(bytes));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /* charsets */

    private static final Map<String,Charset> extraCharsets = CollectionsUtil.newHashMap();
    static {
        // A decode-only charset built in code: newEncoder throws, so it can read text in this
        // encoding but never write it.
        final Charset windows1255 = new Charset("WINDOWS-1255", new String[]{"WINDOWS1255", "WINDOWS_1255"}) {
            @Override
            public CharsetEncoder newEncoder() {
                throw new NotImplementedException("no encoder supported for " + name());
            }

            @Override
            public CharsetDecoder newDecoder() {
                return new CharsetDecoder(this, 1.0f, 1.0f) {

                    @Override
                    protected CoderResult decodeLoop(ByteBuffer in, CharBuffer out) {
                        // Converts one byte to one char until input or output runs out. The return
                        // value tells the caller which happened: UNDERFLOW once all input is
                        // consumed, OVERFLOW when more output space is needed first.
                        while (in.remaining() > 0 && out.remaining() > 0) {

                            // Masking with 0xFF turns the signed byte into a value from 0 to 255.
                            final int by = in.get() & 0xFF;

                            // Bytes D9-DF and FB-FF match no branch below, so they stay 0 and come
                            // out as U+0000.
                            char b = 0;

                            // map the W1255 byte to its UTF-16 char
                            if ((by) < 0xC0) { // below the Hebrew range, taken as is
                                b = (char) (by);
                            } else if ((by) < 0xFB && !(by >= 0xd9 && by <= 0xdf)) { // valid char (below 0xFB and not D9-DF)
                                // Example: 0xE0 becomes 0xE0 - 0xC0 + 0xB0 = 0xD0, then 0x5D0.
                                // 0xD4 becomes 0xF0, then 0x5F0. Bytes C0-D3 land on 0x5B0-0x5C3
                                // and E0-FA on 0x5D0-0x5EA.
                                int u;
                                if (by >= 0xd4 && by <= 0xd8) { // d4-d8 map to 0x5F0-0x5F4
                                    u = by + 0x1c;
                                } else {
                                    u = by - 0xC0 + 0xB0; // c0 maps to 0x5B0
                                }
                                u = 0x500 | (char) (u & 0xFF); // Hebrew block 0x5xx
                                b = (char) u;
                            }

                            out.append(b);
                        }
                        return in.remaining() == 0 ? CoderResult.UNDERFLOW : CoderResult.OVERFLOW;
                    }
                };
            }

            @Override
            public boolean contains(Charset cs) {
                // Reports containment only for a charset with exactly the same name.
                return cs.name().equals(name());
            }
        };

        // The map field is declared above this block, so it already exists when the block runs.
        // Keys are matched exactly and case-sensitively, so only these three spellings are found.
        extraCharsets.put("WINDOWS-1255", windows1255);
        extraCharsets.put("WINDOWS1255", windows1255);
        extraCharsets.put("WINDOWS_1255", windows1255);
    }
    
    public static boolean isExtraCharsetSupported(String name) {
        return extraCharsets.containsKey(name);
    }
    
    /**
     * Throws instead of returning null, so call isExtraCharsetSupported first when the charset may
     * be absent.
     */
    public static Charset getExtraCharset(String name) throws UnsupportedCharsetException {
        Charset c = extraCharsets.get(name);
        if (c == null) {
            throw new UnsupportedCharsetException("character set " + name + " is not supported");
        }
        return c;
    }
    
    /**
     * Reads the int highest byte first. Masking each shifted byte with 0xff keeps every octet in
     * 0-255 even when the sign bit is set.
     */
    public static String intToIpString(int ip) {
        return ((ip >> 24)&0x0ff) + "." + ((ip >> 16)&0x0ff) + "." + ((ip >> 8)&0x0ff) + "." + (ip&0x0ff);
    }
    
    // keeps the leading characters
    public static String ellipsis(String text, int maxNumChars) {
        // Null or empty gives an empty string. Example: a 15-character text with limit 10 becomes
        // its first 7 characters plus ..., exactly 10 in all. Limits of 3 or less give just ...
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        if (text.length() > maxNumChars) {
            return maxNumChars > 3 ? text.substring(0, maxNumChars - 3) + "..." : "...";
        }
        return text;
    }
    
    /**
     * Keeps both ends around a single … character, so the result is exactly maxLen long. Example:
     * abcdefghij with maxLen 7 gives e = 3 and a 3-character tail, so abc…hij. Below 7 the text is
     * returned unchanged however long it is.
     */
    public static String ellipsisMiddle(String text, int maxLen) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        if (text.length() > maxLen && maxLen >= 7) {
            int e = (maxLen - 1)/2;
            text = text.substring(0, e) + "\u2026" + text.substring(text.length() - (maxLen - 1 - e), text.length());
        }
        return text;
    }
    
    private static final byte[] UTF8_BOM = { (byte)0xef, (byte)0xbb, (byte)0xbf };
    
    public static boolean isBOM(byte[] data) {
        // Arrays shorter than three bytes are never treated as a BOM.
        return data.length > 2 && data[0] == UTF8_BOM[0] && data[1] == UTF8_BOM[1] && data[2] == UTF8_BOM[2];
    }
    
    /** When return true, the stream has been skipped BOM bytes
     * @param in input stream that must support mark operation
     * @throws IOException 
     */
    public static boolean skipBOM(InputStream in) throws IOException {
        if (!in.markSupported()) {
            throw new RuntimeException("mark is required to skip BOM");
        }
        final int bomSize = 3;
        // Marks before reading so that reset can return the first three bytes to the stream when
        // they are not a BOM; a BOM stays consumed. A stream shorter than three bytes is also
        // reset, since the zero-filled buffer cannot match.
        in.mark(bomSize);
        byte[] buf = new byte[bomSize];
        readStream(in, buf);
        if (isBOM(buf)) {
            return true;
        } else {
            in.reset();
            return false;
        }
    }
    
    /** Fill given buffer with data taken from the stream, return number of bytes read.
     * @throws IOException 
     */
    public static int readStream(InputStream in, byte[] buf) throws IOException {
        int totalBytes = 0;
        while (totalBytes < buf.length) {
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full. A result of zero or -1 stops it, so the returned count can be below
            // buf.length.
            int r = in.read(buf, totalBytes, buf.length - totalBytes);
            if (r <= 0) { // end of stream
                break;
            }
            totalBytes += r;
        }
        return totalBytes;
    }

    /**
     * Properties.store always writes a timestamp comment line first, so output for identical
     * properties differs between calls. The order of entries is not specified.
     */
    public static String propertyToString(Properties prop) {
        StringWriter writer = new StringWriter();
        try {
            prop.store(writer, null);
        } catch (IOException e) {
            // should never happen
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

    /**
     * Parsed with Properties.load rules, so comment lines, escapes and line continuations are
     * honored.
     */
    public static Properties propertyFromString(String propertyDef) {
        StringReader reader = new StringReader(propertyDef);
        Properties prop = new Properties();
        try {
            prop.load(reader);
        } catch (IOException e) {
            // should never happen
            throw new RuntimeException(e);
        }
        return prop;
    }

    /**
     * Appends to the given builder and returns it. Literal runs go through Pattern.quote so regex
     * metacharacters lose their meaning; * becomes .* and ? becomes .{1}. Example: a*.txt appends
     * \Qa\E.*\Q.txt\E.
     */
    public static StringBuilder globToRegex(String glob, StringBuilder sb) {

        int s = 0;
        for (int i = 0; i < glob.length(); i ++) {

            final char c = glob.charAt(i);

            if (c == '*' || c == '?') {

                if (i > s) {
                    final String subg = glob.substring(s, i);
                    sb.append(Pattern.quote(subg));
                }

                if (c == '*') { // allow any number of characters
                    sb.append(".*");
                } else {        // allow a single wildcard character
                    sb.append(".{1}");
                }

                // s marks the start of the next literal run, just after the wildcard.
                s = i + 1;

            }
        }

        if (s < glob.length()) { // flush trailing symbols
            final String subg = glob.substring(s);
            sb.append(Pattern.quote(subg));
        }

        return sb;
    }

    /** Converts a ';'-separated list of glob patterns (supporting '*' and '?')
     * into a single regular expression pattern matching any of them.
     *
     * @param glob glob patterns separated by ';'
     *
     * @return regex pattern
     */
    public static Pattern globToRegex(String glob, String wrapWith) {

        // Null is treated as empty, and an empty input compiles an empty pattern.
        if (glob == null) {
            glob = "";
        }

        // Only one trailing ; is removed here; empty segments from ;; are skipped in the loop
        // below. Example: *.mp4;*.avi; gives (.*\Q.mp4\E)|(.*\Q.avi\E).
        if (glob.endsWith(";")) {
            glob = glob.substring(0, glob.length()-1);
        }

        final String[] globPats = glob.split(";");

        final StringBuilder sb = new StringBuilder();

        for (String gPat : globPats) {
            if (!StringUtils.isEmpty(gPat)) {
                sb.append("(");
                globToRegex(gPat, sb);
                sb.append(")|");
            }
        }

        // Drops the last | so the alternation does not end with an empty branch that would match
        // the empty string.
        if (sb.length() > 0 && sb.charAt(sb.length()-1) == '|') {
            sb.setLength(sb.length()-1);
        }

        // get pattern
        final Pattern pattern = Pattern.compile(sb.toString());

        return pattern;
    }
    
    public static String formatByteSize(long bytes) {
        return formatByteSize(bytes, true);
    }
    public static String formatByteSize(long bytes, boolean appendBytes) {
        // Units switch only when bytes is strictly above 1024, 1024² or 1024³, so exactly 1024
        // prints as 1024 bytes. Example: 1536 gives 1.5Kb (1536 bytes). String.format uses the
        // default locale, so the decimal separator can be a comma.
        if (bytes > 1024) {
            float frac;
            String units;
            if (bytes > 1024*1024*1024) { // Gb
                frac = bytes/(float)(1024*1024*1024);
                units = "Gb";
            } else if (bytes > 1024*1024) { // Mb
                frac = bytes/(float)(1024*1024);
                units = "Mb";
            } else { // Kb
                frac = bytes/(float)(1024);
                units = "Kb";
            }
            String s = String.format("%.1f", frac) + units;
            if (appendBytes) {
                s += " (" + bytes + " bytes)";
            }
            return s;
        } else {
            return bytes + " bytes";
        }
    }
    
    public static String formatFullDate(java.util.Date dt) {
        // Formats in full US style and appends the raw epoch milliseconds in parentheses.
        return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.US).format(dt) + " (" + dt.getTime() + ")";
    }
    
    public static String getFileNameFromLabel(String label, int lengthLimit, boolean permitDot) {
        // convert given label to be used as file name
        final String excludedChars = (!permitDot ? "" : ".") + "()-^_=";
        // Replaces each character that is neither a Java identifier part nor one of ()-^_= (plus .
        // when permitDot is true) with x. An over-long result is cut to lengthLimit - 1 characters
        // plus ~, exactly lengthLimit long. Example: my file.mp4 with permitDot false becomes
        // myxfilexmp4.
        StringBuilder sb = new StringBuilder(label);
        for (int i = 0; i < sb.length(); i ++) {
            char c = sb.charAt(i);
            if (!Character.isJavaIdentifierPart(c) && excludedChars.indexOf(c) < 0) {
                sb.setCharAt(i, 'x');
            }
        }
        if (sb.length() > lengthLimit) { // too long, normalize
            sb.setLength(lengthLimit - 1);
            sb.append("~");
        }
        
        return sb.toString();
    }
    
    public static String systemToString(Object obj) {
        // Mimics Object.toString with the simple class name and the identity hash, ignoring any
        // toString override on the object.
        return obj != null ? ObjectUtil.getSimpleClassName(obj.getClass()) + "@" + Integer.toHexString(System.identityHashCode(obj)) : "null";
    }
    
    public static String quote(String str) {
        return "\"" + str + "\"";
    }
    
    public static String unquote(String str) {
        // Strips one pair of surrounding double quotes; any other text, including null, is
        // returned as is.
        return str != null && str.startsWith("\"") && str.endsWith("\"") ? str.substring(1, str.length()-1) : str;
    }
    
    /**
     * Both separators are regular expressions, as String.split takes them. Lines with fewer than
     * two fields are skipped, fields after the second are ignored, and a repeated key keeps the
     * last value. Example: a=1\nb=2 split by \n and = gives {a=1, b=2}.
     */
    public static Map<String, String> splitWithKeyValue(String text, String lineSeparator, String entrySeparator) {
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isEmpty(text)) {
            return map;
        }
        String[] valList = text.split(lineSeparator);
        for (String s : valList) {
            String[] keyAndValueArray = s.split(entrySeparator);
            if (keyAndValueArray.length >= 2) {
                map.put(keyAndValueArray[0], keyAndValueArray[1]);
            }
        }
        return map;
    }
}
