/*
 * Performs a GET whose body is parsed as JSON. One static ObjectMapper is shared by every call,
 * which Jackson allows for reading.
 */
package com.zalmevel.emobile.plugin.httpclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClientUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * GETs the URL with the given headers and reads the answer as JSON.
     */
    public static JsonNode getForJson(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Headers must be set before getInputStream opens the connection. A null map sends the
        // request with no extra headers.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // For an error status, getInputStream throws an IOException that reaches the caller
        // unparsed. The finally block still disconnects in that case.
        try (InputStream in = conn.getInputStream()) {
            return MAPPER.readTree(in);
        } finally {
            conn.disconnect();
        }
    }
}
