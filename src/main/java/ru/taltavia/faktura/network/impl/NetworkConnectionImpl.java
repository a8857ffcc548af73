/*
 * Performs one HTTP request described by a Request and gives the response to that Request to
 * parse. execute takes the session id from AbstractSession when the request asks for it, and
 * getConnection opens and configures the connection, writes any body, follows 302 redirects and
 * rejects responses that have an error stream. execute then reads the body by the request's
 * content type: image and file bodies go to parseIs, zip archives are parsed entry by entry or as
 * joined text, and the rest are read as text for parse. Checked failures become DataException or
 * ConnectionException with a string resource id, and the connection is disconnected on every path.
 */
package ru.taltavia.faktura.network.impl;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;

import ru.taltavia.faktura.R;
import ru.taltavia.faktura.network.AbstractSession;
import ru.taltavia.faktura.network.Constants;
import ru.taltavia.faktura.network.exception.ConnectionException;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.exception.DataException;
import ru.taltavia.faktura.network.request.Request;
import ru.taltavia.faktura.utils.FakturaLog;

public final class NetworkConnectionImpl {
    /**
     * BOUNDARY separates multipart parts, and EOF built from it is the closing delimiter, 14
     * bytes: CRLF, "--", six asterisks, "--", CRLF.
     */
    public static final String BOUNDARY = "******";
    public static final String LINE_FEED = "\r\n";
    private static final String TAG = NetworkConnectionImpl.class.getSimpleName();
    /**
     * 4096-byte chunks are used when uploading a file and when buffering a zip response.
     */
    private static final int MAX_BUFFER_SIZE = 1024 * 4;
    private static final String LOCATION_HEADER = "Location";
    private static final String EOF = LINE_FEED + "--" + BOUNDARY + "--" + LINE_FEED;
    private static final String CHARSET_PREFIX = "charset=";
    /**
     * 180 seconds in milliseconds, used for both the connect and the read timeout.
     */
    private static final int OPERATION_TIMEOUT = 180 * 1000;
    private static SSLSocketFactory sDefaultSocketFactory;
    private static HostnameVerifier sDefaultHostnameVerifier;

    /**
     * Returns a connection whose request has been sent and whose response has no error stream; a
     * 302 makes it call itself with the Location URL and possibly a new session.
     */
    private static HttpURLConnection getConnection(NetworkConnection.Handler handler,
                                                   ResultReceiver receiver, Request request,
                                                   String session) throws
            IOException,
            KeyManagementException,
            NoSuchAlgorithmException,
            ConnectionException {
        String url = request.getUrl();
        // UPLOAD_FILE marks a multipart file upload. execute() switches on the other content-type
        // codes.
        boolean isMultipart = request.getContentType() == Request.UPLOAD_FILE;
        boolean hasParams = request.hasParameters();
        // The same string becomes the query for GET and DELETE and the start of the body for POST
        // and PUT, including before a multipart file part.
        String params = hasParams ? request.parametersToString() : null;
        File postFile = isMultipart ? new File(request.getFilePath()) : null;
        // Part header of the file field, naming the file; it is written between the parameters and
        // the file bytes.
        String postHead = postFile == null ? null : "--" + BOUNDARY + LINE_FEED +
                "Content-Disposition: form-data; name=\"file\"; filename=\"" +
                postFile.getName() + "\"" + LINE_FEED + LINE_FEED;
        NetworkConnection.Method method = request.getMethod();

        FakturaLog.d(TAG, "Request url: " + url);
        FakturaLog.d(TAG, "Method: " + method.toString());
        if (hasParams) {
            FakturaLog.d(TAG, "Parameters: " + params);
        }

        HttpURLConnection conn;

        URL urlObj;
        switch (method) {
            case POST:
            case PUT:
                urlObj = new URL(url);
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setDoOutput(true);
                // The body, file part included, is written only when the request has parameters,
                // so content-length is set under the same condition.
                if (hasParams) {
                    long contentLength = params.getBytes("UTF-8").length;
                    if (postFile != null) {
                        // The extra length is file + part header + EOF + one CRLF; with 20 bytes
                        // of parameters, a 1000-byte file and a 60-byte header that is 20 + 1000 +
                        // 60 + 14 + 2 = 1096.
                        contentLength += postFile.length() +
                                postHead.getBytes("UTF-8").length +
                                EOF.getBytes("UTF-8").length +
                                LINE_FEED.getBytes("UTF-8").length;
                    }

                    conn.setRequestProperty("content-length",
                            String.valueOf(contentLength));
                }
                break;
            case DELETE:
            case GET:
                if (hasParams) {
                    // GET and DELETE carry parameters only in the query string and send no body.
                    url += "?" + params;
                }
                urlObj = new URL(url);
                conn = (HttpURLConnection) urlObj.openConnection();
                break;
            default:
                throw new IOException("No such NetworkConnection.Method");
        }

        // The enum constant's name, such as "POST", is the HTTP method sent.
        conn.setRequestMethod(method.toString());

        // When Request reports SSL validation disabled, https connections get the cached socket
        // factory and hostname verifier from the two getters below instead of the connection's
        // own.
        if (urlObj.getProtocol().equals("https")
                && !Request.isSslValidationEnabled()) {
            final HttpsURLConnection https = (HttpsURLConnection) conn;
            https.setSSLSocketFactory(getDefaultSocketFactory());
            https.setHostnameVerifier(getDefaultHostnameVerifier());
        }

        if (session != null) {
            FakturaLog.d(TAG, "Session id: <hidden>");
            // The session travels as the JSESSIONID cookie value.
            conn.addRequestProperty("cookie", "JSESSIONID=" + session);
        }


        if (isMultipart) {
            conn.setUseCaches(false);
            // Chunked streaming in 1024-byte chunks sends the body as it is written instead of
            // buffering it whole.
            conn.setChunkedStreamingMode(1024);
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
        } else if (request.isContentTypeJson()) {
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
        }
        conn.setConnectTimeout(OPERATION_TIMEOUT);
        conn.setReadTimeout(OPERATION_TIMEOUT);

        if ((method == NetworkConnection.Method.POST
                || method == NetworkConnection.Method.PUT)
                && hasParams) {
            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                // Parameters are written first; for multipart the file part follows on the same
                // stream.
                os.write(params.getBytes(Constants.UTF_8));

                if (isMultipart) {
                    // Closing dataOut also closes os, and the outer finally then closes os again,
                    // ignoring any IOException.
                    DataOutputStream dataOut = new DataOutputStream(os);
                    dataOut.write(postHead.getBytes(Constants.UTF_8));

                    FileInputStream fis = new FileInputStream(postFile);
                    try {
                        int bytesRead;
                        byte[] buffer = new byte[MAX_BUFFER_SIZE];
                        long size = 0;
                        while ((bytesRead = fis.read(buffer)) != -1) {
                            dataOut.write(buffer, 0, bytesRead);
                            // Progress is sent after every read, so the last one reports 1.
                            size += bytesRead;
                            // A 10000-byte file reports 0.4096, 0.8192 and 1.0; an empty file
                            // reports nothing.
                            handler.sendProgress(receiver, (double) size / postFile.length());
                        }
                    } finally {
                        fis.close();
                    }

                    // The CRLF ends the file content before the closing boundary.
                    dataOut.writeBytes(LINE_FEED);
                    dataOut.writeBytes(EOF);
                    dataOut.flush();
                    dataOut.close();
                }
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Reading the response code completes the request and waits for the status line.
        int responseCode = conn.getResponseCode();

        FakturaLog.d(TAG, "Response code: " + responseCode);

        // For "JSESSIONID=abc; Path=/" the new session is "abc"; without a ';' the id runs to the
        // end of the header value.
        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            // Set new session
            String cookie = conn.getHeaderField("set-cookie");
            String newSession = null;
            if (cookie != null) {
                int start = cookie.indexOf("JSESSIONID=");
                if (start >= 0) {
                    int end = cookie.indexOf(";", start);
                    if (end < 0) {
                        end = cookie.length();
                    }
                    newSession = cookie.substring(start + "JSESSIONID=".length(), end);
                }
            }
            // redirect to new URL
            newSession = newSession == null ? session : newSession;
            // The Request itself keeps the redirected URL, so later use of it sees the new
            // address.
            request.setUrl(conn.getHeaderField(LOCATION_HEADER));
            conn.disconnect();
            return getConnection(handler, receiver, request, newSession);
        }

        // Check for errors
        InputStream is = conn.getErrorStream();
        if (is != null) {
            String errString = convertStreamToString(is, Constants.UTF_8);
            FakturaLog.w(TAG, "Error stream:" + errString);
            conn.disconnect();
            throw new ConnectionException(
                    R.string.error_server, responseCode);
        }

        return conn;
    }

    public static Bundle execute(NetworkConnection.Handler handler,
                                 ResultReceiver receiver, Request request)
            throws ConnectionException, DataException, CustomRequestException {
        HttpURLConnection conn = null;

        try {
            String body = null;
            String session = null;

            if (request.appendSession()) {
                session = AbstractSession.getSessionId();
            }

            Bundle result = null;
            conn = getConnection(handler, receiver, request, session);
            // The stream is consumed by exactly one case below.
            InputStream is = conn.getInputStream();

            switch (request.getContentType()) {
                case Request.CONTENT_IMAGE:
                    result = new Bundle();
                    request.parseIs(is, result);
                    break;
                case Request.CONTENT_FILE:
                    // Load files
                    if (conn.getContentType() != null && conn.getContentType().contains("json")) {
                        // JSON body with status or error info
                        final Charset charset = getCharset(conn);
                        String response = convertStreamToString(is, charset);
                        request.parse(response);
                        is = new ByteArrayInputStream(response.getBytes(charset));
                    }
                    result = new Bundle();
                    request.parseIs(is, result);
                    break;
                case Request.CONTENT_ZIP:
                    FakturaLog.i(TAG,
                            "Zip archive. Processing content with ZipInputStream");
                    // Every entry of the archive is parsed with SAX first; if that
                    // fails, the archive content is parsed as one document. The body is read
                    // into memory once, so both passes read the archive from its start.
                    ByteArrayOutputStream zip = new ByteArrayOutputStream();
                    byte[] buffer = new byte[MAX_BUFFER_SIZE];
                    // The whole archive is buffered so that it can be read twice from the start.
                    for (int count; (count = is.read(buffer)) != -1; ) {
                        zip.write(buffer, 0, count);
                    }
                    // When the SAX pass succeeds, result stays null and execute returns null for
                    // this content type.
                    if (!zipToSax(request, new ByteArrayInputStream(zip.toByteArray()))) {
                        body = zipToDom(new ByteArrayInputStream(zip.toByteArray()));
                        result = request.parse(body);
                    }
                    break;
                default:
                    body = convertStreamToString(is, getCharset(conn));
                    // A non-empty body always ends in "\n" from convertStreamToString, so only a
                    // body with no lines at all counts as empty.
                    if (body.length() == 0) {
                        // there is no content
                        throw new ConnectionException(R.string.error_no_network);
                    }

                    // The body is logged in 200-character slices.
                    if (FakturaLog.canLog(Log.VERBOSE)) {
                        FakturaLog.v(TAG, "Response body: ");
                        int length = body.length();
                        int sub = 200;
                        int startIndex = 0;
                        while (startIndex < length) {
                            FakturaLog.v(TAG,
                                    body.substring(startIndex,
                                            Math.min(length - 1, startIndex + sub)));
                            startIndex += sub;
                        }

                    }
                    result = request.parse(body);
                    break;
            }
            return result;

        } catch (JSONException e) {
            FakturaLog.e(TAG, "JSONException", e);
            throw new DataException(R.string.error_data);
        } catch (IOException e) {
            FakturaLog.e(TAG, "IOException", e);
            throw new ConnectionException(R.string.error_no_network, e);
        } catch (KeyManagementException e) {
            FakturaLog.e(TAG, "KeyManagementException", e);
            throw new ConnectionException(R.string.error_no_network, e);
        } catch (NoSuchAlgorithmException e) {
            FakturaLog.e(TAG, "NoSuchAlgorithmException", e);
            throw new ConnectionException(R.string.error_no_network, e);
        } finally {
            // getConnection may already have disconnected on a redirect or error, so this also
            // covers the connections it returned.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The name after "charset=" is taken up to a ';' and without quotes, so
     * "application/json; charset=\"utf-8\"" gives "utf-8". Without it, UTF-8 is used.
     * Charset.forName throws an unchecked exception for an unknown name.
     */
    private static Charset getCharset(HttpURLConnection conn) {
        if (conn.getContentType() != null) {
            int charsetIndex = conn.getContentType().indexOf(CHARSET_PREFIX);
            // A "charset=" at index 0 is skipped, since a valid header starts with the media type.
            if (charsetIndex > 0) {
                int start = charsetIndex + CHARSET_PREFIX.length();
                String charset = conn.getContentType().substring(start).split(";")[0].replace("\"", "").trim();
                FakturaLog.i(TAG, String.format(
                        "Charset = \"%s\". Processing content with Reader",
                        charset));

                return Charset.forName(charset);
            }
        }

        FakturaLog.i(TAG,
                "Unable to detect encoding or raw data. Processing content with InputStream");
        return Constants.UTF_8;
    }

    /**
     * Lines are joined with "\n", so "a\r\nb" becomes "a\nb\n"; both the reader and the given
     * stream are closed even on failure.
     */
    private static String convertStreamToString(InputStream is,
                                                Charset charset) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, charset));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
            is.close();
        }
    }

    /**
     * Entries are decoded as UTF-8 and joined in archive order with no separator, so two documents
     * become one string.
     */
    private static String zipToDom(InputStream inputStream) throws IOException {
        ZipInputStream zis = new ZipInputStream(inputStream);
        StringBuilder xml = new StringBuilder();
        byte[] buffer = new byte[1024];

        while (zis.getNextEntry() != null) {
            int count;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Reading stops when the current entry reports no more bytes.
            while ((count = zis.read(buffer)) > 0) {
                baos.write(buffer, 0, count);
            }
            baos.flush();
            zis.closeEntry();

            xml.append(new String(baos.toByteArray(), Constants.UTF_8));
        }

        return xml.toString();
    }

    private static boolean zipToSax(Request request, InputStream inputStream)
            throws IOException, CustomRequestException, DataException {
        ZipInputStream zis = new ZipInputStream(inputStream);
        ByteArrayOutputStream baos;
        byte[] buffer = new byte[1024];
        int count;
        boolean result = true;
        // Stops at the first entry whose parseIs returns false, passing a null Bundle; an empty
        // archive parses nothing and returns true.
        while (result && zis.getNextEntry() != null) {
            baos = new ByteArrayOutputStream();
            while ((count = zis.read(buffer)) > 0) {
                baos.write(buffer, 0, count);
            }
            baos.flush();
            zis.closeEntry();
            ByteArrayInputStream stream = new ByteArrayInputStream(
                    baos.toByteArray());
            result = request.parseIs(stream, null);
        }
        zis.close();
        return result;
    }

    public static SSLSocketFactory getDefaultSocketFactory() throws NoSuchAlgorithmException,
            KeyManagementException {
        if (sDefaultSocketFactory == null) {
            // Built on first call and cached; init with null managers uses the platform's default
            // key and trust managers.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());

            sDefaultSocketFactory = sslContext.getSocketFactory();
        }

        return sDefaultSocketFactory;
    }

    public static HostnameVerifier getDefaultHostnameVerifier() {
        if (sDefaultHostnameVerifier == null) {
            // The platform default verifier is read once on first call and reused afterwards.
            sDefaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }

        return sDefaultHostnameVerifier;
    }
}
