/*
 * Converts strings to and from gzip-compressed UTF-8 bytes. decompress also accepts plain UTF-8
 * and tells the two apart by the gzip header bytes.
 */
package ru.taltavia.faktura.jur.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ru.taltavia.faktura.network.Constants;

public class GZIPUtils {

    public static byte[] compress(String str) throws IOException {
        // Null or empty input returns null rather than an empty gzip stream.
        if ((str == null) || (str.length() == 0)) {
            return null;
        }
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(str.length());
        GZIPOutputStream gzip = new GZIPOutputStream(byteStream);
        gzip.write(str.getBytes(Constants.UTF_8));
        gzip.flush();
        // Closing finishes the gzip stream and writes its trailer, so toByteArray must come after
        // it.
        gzip.close();
        final byte[] result = byteStream.toByteArray();
        byteStream.close();
        return result;
    }

    /**
     * Only the first len bytes are read. Input without the gzip header is returned as plain UTF-8.
     */
    public static String decompress(byte[] bytes, int len) throws IOException {
        if ((bytes == null) || (bytes.length == 0)) {
            return null;
        }
        // The header test looks at the array itself, regardless of len.
        if (isCompressed(bytes)) {
            final StringBuilder outStr = new StringBuilder();

            // Limiting the stream to len bytes means trailing bytes, such as the unused end of a
            // cipher buffer, are never read.
            GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes, 0, len));

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gis, Constants.UTF_8));

            char[] buffer = new char[1024];
            int read;
            // Reads decoded characters 1024 at a time until the end of the stream.
            while ((read = bufferedReader.read(buffer)) != -1) {
                outStr.append(buffer, 0, read);
            }

            bufferedReader.close();
            gis.close();

            return outStr.toString();
        } else {
            return new String(bytes, 0, len, Constants.UTF_8);
        }

    }

    private static boolean isCompressed(byte[] compressed) {
        // Compares the two gzip header bytes. A shorter array is not compressed.
        return compressed.length > 1 && (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }
}
