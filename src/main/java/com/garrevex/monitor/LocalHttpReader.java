/*
 * Reads a single HTTP response from a stream by buffering 1024-byte blocks until the blank line
 * ending the headers appears. It then uses the one Content-Length header to decide when the body
 * is complete, all under a caller-given byte cap.
 */
package com.garrevex.monitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class LocalHttpReader {
    private LocalHttpReader() {}

    // Reads one HTTP response (headers and body, sized by Content-Length) of at most limit bytes.
    static String read(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] block = new byte[1024];
        int bodyStart = -1;
        int bodyLength = -1;
        while (true) {
            int read = input.read(block);
            if (read < 0) throw new IOException("truncated local response");
            // The check runs before each write, so the buffer never exceeds limit, and a response
            // of exactly limit bytes still passes.
            if (buffer.size() + read > limit) throw new IOException("response too large");
            buffer.write(block, 0, read);
            if (bodyStart < 0) {
                // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets,
                // which bodyStart depends on.
                String current = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
                int header = current.indexOf("\r\n\r\n");
                if (header >= 0) {
                    bodyStart = header + 4;
                    int contentLength = -1;
                    for (String line : current.substring(0, header).split("\r\n")) {
                        int separator = line.indexOf(':');
                        if (separator <= 0 || !line.substring(0, separator).trim().equalsIgnoreCase("Content-Length")) continue;
                        if (contentLength >= 0) throw new IOException("duplicate content length");
                        String value = line.substring(separator + 1).trim();
                        // Eight digits at most keeps parseInt from overflowing, since 99999999
                        // fits in an int.
                        if (!value.matches("[0-9]{1,8}")) throw new IOException("invalid content length");
                        contentLength = Integer.parseInt(value);
                    }
                    // Rejects a missing header, or a body that cannot fit after the headers within
                    // limit.
                    if (contentLength < 0 || contentLength > limit - bodyStart) {
                        throw new IOException("invalid content length");
                    }
                    bodyLength = contentLength;
                }
            }
            // Any bytes read past the body are left out of the result, and the returned headers
            // and body are decoded as UTF-8.
            if (bodyStart >= 0 && buffer.size() >= bodyStart + bodyLength) {
                return new String(buffer.toByteArray(), 0, bodyStart + bodyLength, StandardCharsets.UTF_8);
            }
        }
    }
}
