/*
 * Minimal blocking HTTP client over HttpURLConnection with 10-second connect and read timeouts.
 * getText reads a reply body as UTF-8 text; put sends a UTF-8 body and reports whether the status
 * was 2xx. Both turn every IOException into null or false, so callers never see exceptions. Each
 * call blocks its thread for up to the timeouts.
 */
package com.telmeno.naomicroservice.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HTTPHelper
{
    private static final int TIMEOUT_MS = 10000;

    /**
     * GETs the text at url. An error reply's text is returned as it came; null when the server
     * cannot be reached.
     */
    public static String getText( String url ) {
        try {
            HttpURLConnection connection = open( url, "GET" );
            // Statuses of 400 and above are read from the error stream, which can be null; the
            // loop's null check then yields an empty string.
            try ( InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream() ) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for ( int n; in != null && ( n = in.read( buffer ) ) > 0; ) {
                    text.write( buffer, 0, n );
                }
                return text.toString( "UTF-8" );
            }
        }
        catch ( IOException exception ) {
            return null;
        }
    }

    /** PUTs text to url; true when the server accepted it. */
    public static boolean put( String url, String text ) {
        try {
            HttpURLConnection connection = open( url, "PUT" );
            connection.setDoOutput( true );
            try ( OutputStream out = connection.getOutputStream() ) {
                out.write( text.getBytes( StandardCharsets.UTF_8 ) );
            }
            // Integer division maps 200–299 to 2, so 204 counts as accepted and 304 does not.
            return connection.getResponseCode() / 100 == 2;
        }
        catch ( IOException exception ) {
            return false;
        }
    }

    private static HttpURLConnection open( String url, String method ) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
        connection.setRequestMethod( method );
        connection.setConnectTimeout( TIMEOUT_MS );
        connection.setReadTimeout( TIMEOUT_MS );
        return connection;
    }
}
