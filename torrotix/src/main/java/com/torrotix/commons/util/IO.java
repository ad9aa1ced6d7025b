package com.torrotix.commons.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers
 */
public class IO {

    /**
     * @return the UTF-8 charset
     */
    public static Charset utf8() {
        return StandardCharsets.UTF_8;
    }

    /**
     * Read the whole stream as text. The stream is not closed.
     * @param in the stream
     * @param charset the charset of the text
     * @return the text
     * @throws IOException
     */
    public static String readText(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole stream is held in memory before decoding.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Decoding once at the end keeps a multibyte character split across two reads intact.
        return new String(out.toByteArray(), charset);
    }
}
