package com.zalmevel.emobile.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebUtils {

    /**
     * ObjectMapper is thread-safe once configured, so one serves all requests.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Writes the reply as JSON, for filters that answer before any controller.
     */
    public static void doJsonResponseDirectly(HttpServletRequest request, HttpServletResponse response, R r) throws IOException {
        // Set before getWriter so that the writer encodes in UTF-8.
        response.setContentType("application/json;charset=UTF-8");
        MAPPER.writeValue(response.getWriter(), r);
    }
}
