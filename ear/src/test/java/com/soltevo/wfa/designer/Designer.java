package com.soltevo.wfa.designer;

import com.soltevo.wfa.WfaServer;
import com.soltevo.wfa.WfaServer.Answer;

/** The designer's REST calls as the admin makes them, in JSON. */
final class Designer {

    static final String SUFFIX = Long.toString(System.currentTimeMillis() % 1000000, 36);

    private Designer() {
    }

    static Answer call(String method, String path, String json) throws Exception {
        WfaServer.start();
        return WfaServer.call(method, "/rest" + path, WfaServer.conf("WFA_ADMIN_USER"),
                WfaServer.conf("WFA_ADMIN_PASSWORD"), "application/json", json, "Accept", "application/json");
    }

    /** text as a JSON string */
    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** the value of the first "key":"value" after the object whose "name" is name, in a list's body */
    static String field(String body, String name, String key) {
        int at = body.indexOf("\"name\":" + quote(name));
        int object = body.lastIndexOf('{', at);
        int start = body.indexOf("\"" + key + "\":\"", object) + key.length() + 4;
        return body.substring(start, body.indexOf('"', start));
    }
}
