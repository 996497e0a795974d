package com.galvedex.utils;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON text to and from objects, through Jackson.
 */
public final class JSONUtils {

    /**
     * One mapper is shared by all callers. Jackson's mapper is thread-safe while no one
     * reconfigures it, and nothing here does.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private JSONUtils() {
    }

    public static String toJSONString(Object object) throws IOException {
        return mapper.writeValueAsString(object);
    }

    /** Reads the JSON text into a new object of the class. */
    public static Object fromJSONString(String json, Class<?> type) throws IOException {
        return mapper.readValue(json, type);
    }
}
