package com.cyvono.cloudgateway;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The stand-in's record of a member or device (GET /state/<email|serial>): "key=value" lines, then the rest. */
final class StandIn {

    static String state(String key) throws Exception {
        try (InputStream in = new URL("http://10.231.0.2:8080/state/" + key).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** One "key=value" field of it, or null. */
    static String field(String key, String name) throws Exception {
        for (String line : state(key).split("\n")) {
            if (line.startsWith(name + "=")) return line.substring(name.length() + 1);
        }
        return null;
    }
}
