package com.soltevo.wfa.system;

import com.soltevo.wfa.WfaServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * The Flex UI's side of a GraniteDS call: an AMF0 envelope of AMF3 messages, a login then remoting calls. Objects
 * are maps whose "" entry names the class; an externalized object holds its one value under {@link #EXT}.
 */
final class FlexClient {
    static final String EXT = "\u0000externalized";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ByteBuffer in;
    private final List<String> strings = new ArrayList<>();
    private final List<Object> objects = new ArrayList<>();
    private final List<Object[]> traits = new ArrayList<>();

    private void u29(int v) {
        if (v >= 0x4000) out.write(v >> 14 | 0x80);
        if (v >= 0x80) out.write(v >> 7 & 0x7F | 0x80);
        out.write(v & 0x7F);
    }
    private int u29() {
        int v = 0;
        for (int i = 0; i < 3; i++) { int b = in.get() & 0xFF; if (b < 0x80) return v << 7 | b; v = v << 7 | b & 0x7F; }
        return v << 8 | in.get() & 0xFF;
    }
    private void utf(String s) { byte[] b = s.getBytes(StandardCharsets.UTF_8); u29(b.length << 1 | 1); out.write(b, 0, b.length); }
    private String utf() {
        int ref = u29();
        if ((ref & 1) == 0) return strings.get(ref >> 1);
        byte[] b = new byte[ref >> 1]; in.get(b);
        String s = new String(b, StandardCharsets.UTF_8);
        if (b.length > 0) strings.add(s);
        return s;
    }
    @SuppressWarnings("unchecked")
    private void write(Object v) {
        if (v == null) out.write(1);
        else if (v instanceof Boolean) out.write((Boolean) v ? 3 : 2);
        else if (v instanceof Integer) { out.write(4); u29((Integer) v & 0x1FFFFFFF); }
        else if (v instanceof Double) { out.write(5); out.write(ByteBuffer.allocate(8).putDouble((Double) v).array(), 0, 8); }
        else if (v instanceof String) { out.write(6); utf((String) v); }
        else if (v instanceof List) { out.write(9); u29(((List<?>) v).size() << 1 | 1); out.write(1); ((List<?>) v).forEach(this::write); }
        else {
            Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) v);
            String type = (String) m.remove("");
            out.write(10);
            if (m.containsKey(EXT)) { u29(7); utf(type); write(m.get(EXT)); return; }
            u29(m.size() << 4 | 3); utf(type);
            m.keySet().forEach(this::utf);
            m.values().forEach(this::write);
        }
    }
    private Object read() {
        int type = in.get();
        switch (type) {
            case 0: case 1: return null;
            case 2: return false;
            case 3: return true;
            case 4: { int v = u29(); return (v << 3) >> 3; }
            case 5: return in.getDouble();
            case 6: return utf();
            case 8: { int ref = u29(); if ((ref & 1) == 0) return objects.get(ref >> 1); Object d = in.getDouble(); objects.add(d); return d; }
            case 9: {
                int ref = u29();
                if ((ref & 1) == 0) return objects.get(ref >> 1);
                List<Object> list = new ArrayList<>(); objects.add(list);
                while (!utf().isEmpty()) read();
                for (int i = 0; i < ref >> 1; i++) list.add(read());
                return list;
            }
            case 10: {
                int ref = u29();
                if ((ref & 1) == 0) return objects.get(ref >> 1);
                Object[] t;
                if ((ref & 3) == 1) t = traits.get(ref >> 2);
                else {
                    String[] names = new String[ref >> 4];
                    String className = utf();
                    for (int i = 0; i < names.length; i++) names[i] = utf();
                    t = new Object[] {className, (ref & 4) != 0, (ref & 8) != 0, names};
                    traits.add(t);
                }
                Map<String, Object> m = new LinkedHashMap<>(); objects.add(m);
                m.put("", t[0]);
                if ((Boolean) t[1]) { m.put(EXT, read()); return m; }
                for (String name : (String[]) t[3]) m.put(name, read());
                if ((Boolean) t[2]) for (String name = utf(); !name.isEmpty(); name = utf()) m.put(name, read());
                return m;
            }
            default: throw new IllegalStateException("AMF3 type " + type);
        }
    }
    static Map<String, Object> object(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
    private void utf0(String s) { byte[] b = s.getBytes(StandardCharsets.UTF_8); out.write(b.length >> 8); out.write(b.length); out.write(b, 0, b.length); }
    private String utf0() { byte[] b = new byte[in.getShort()]; in.get(b); return new String(b, StandardCharsets.UTF_8); }

    /**
     * Logs in and makes the calls (each the operation's name then its arguments) on the destination in one AMF
     * request to the server's GraniteDS endpoint; gives each answer's body, or its fault string.
     */
    static List<Object> call(String user, String password, String destination, Object[]... calls) throws IOException {
        FlexClient amf = new FlexClient();
        amf.out.write(new byte[] {0, 3, 0, 0, 0, (byte) (calls.length + 1)}, 0, 6);
        Map<String, Object> headers = object("", "", "DSId", "nil");
        List<Map<String, Object>> messages = new ArrayList<>();
        messages.add(object("", "flex.messaging.messages.CommandMessage", "operation", 8, "destination", "", "headers", headers,
                "messageId", UUID.randomUUID().toString(), "body", Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8))));
        for (Object[] call : calls) {
            messages.add(object("", "flex.messaging.messages.RemotingMessage", "destination", destination, "operation", call[0],
                    "headers", headers, "messageId", UUID.randomUUID().toString(), "body", Arrays.asList(call).subList(1, call.length)));
        }
        for (int i = 0; i < messages.size(); i++) {
            amf.utf0("null"); amf.utf0("/" + (i + 1));
            amf.out.write(new byte[] {-1, -1, -1, -1, 10, 0, 0, 0, 1, 0x11}, 0, 10);
            amf.write(messages.get(i));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + WfaServer.conf("HTTP_PORT") + "/graniteamf/amf").openConnection();
        c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/x-amf");
        c.getOutputStream().write(amf.out.toByteArray());
        FlexClient answer = new FlexClient();
        answer.in = ByteBuffer.wrap(IOUtils.toByteArray(c.getInputStream()));
        answer.in.getShort(); answer.in.getShort();
        List<Object> bodies = new ArrayList<>();
        for (int n = answer.in.getShort(); n > 0; n--) {
            answer.utf0(); answer.utf0(); answer.in.getInt(); answer.in.get();
            answer.strings.clear(); answer.objects.clear(); answer.traits.clear();
            Map<?, ?> message = (Map<?, ?>) answer.read();
            bodies.add("flex.messaging.messages.ErrorMessage".equals(message.get("")) ? message.get("faultString") : message.get("body"));
        }
        return bodies;
    }
}
