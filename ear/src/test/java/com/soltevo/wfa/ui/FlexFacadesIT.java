package com.soltevo.wfa.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.WfaServer;
import com.soltevo.wfa.common.entity.PlatformDetails;
import com.soltevo.wfa.engine.category.Category;
import com.soltevo.wfa.ui.domain.log.PersistedLogEvent;

import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.granite.config.GraniteConfig;
import org.granite.config.flex.ServicesConfig;
import org.granite.context.SimpleGraniteContext;
import org.granite.messaging.amf.AMF0Body;
import org.granite.messaging.amf.AMF0Message;
import org.granite.messaging.amf.AMF3Object;
import org.granite.messaging.amf.io.AMF0Deserializer;
import org.granite.messaging.amf.io.AMF0Serializer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Flex UI's calls of the GraniteDS destinations, made with granite-core's own AMF classes: a login, then
 * remoting messages in the same HTTP session; an error answers with its WFA.* code.
 */
class FlexFacadesIT {

    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    private String cookie;

    @BeforeAll
    static void start() throws Exception {
        WfaServer.start();
        SimpleGraniteContext.createThreadIntance(new GraniteConfig(null, null, null, null),
                new ServicesConfig(null, null, false), new HashMap<String, Object>());
    }

    private Object send(Message message) throws Exception {
        message.setMessageId(UUID.randomUUID().toString());
        AMF0Message request = new AMF0Message();
        request.addBody("null", "/1", new Object[] {new AMF3Object(message)}, AMF0Body.DATA_TYPE_ARRAY);
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + WfaServer.conf("HTTP_PORT")
                + "/graniteamf/amf").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", AMF0Message.CONTENT_TYPE);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        try (OutputStream out = c.getOutputStream()) {
            new AMF0Serializer(out).serializeMessage(request);
        }
        if (c.getHeaderField("Set-Cookie") != null) {
            cookie = c.getHeaderField("Set-Cookie").split(";")[0];
        }
        Object answer = new AMF0Deserializer(c.getInputStream()).getAMFMessage().getBody(0).getValue();
        return answer instanceof ErrorMessage ? "ERROR " + ((ErrorMessage) answer).getFaultCode() + ": "
                + ((ErrorMessage) answer).getFaultString() : ((Message) answer).getBody();
    }

    private Object call(String destination, String operation, Object... arguments) throws Exception {
        RemotingMessage message = new RemotingMessage();
        message.setDestination(destination);
        message.setOperation(operation);
        message.setBody(arguments);
        return send(message);
    }

    @Test
    void theFacadesAnswerTheFlexLoginWithConvertedSetsAndErrors() throws Exception {
        CommandMessage login = new CommandMessage();
        login.setOperation(CommandMessage.LOGIN_OPERATION);
        login.setBody(Base64.getEncoder().encodeToString("admin:admin123".getBytes(StandardCharsets.UTF_8)));
        assertEquals("success", send(login));

        // a new category's sets come as HashSets; the server saves it only once they are sorted sets
        Category category = new Category();
        category.setName("amf_" + RUN);
        int id = (Integer) call("CategoryFacade", "saveEntity", category);
        assertEquals("amf_" + RUN, ((Category) call("CategoryFacade", "getById", id)).getName());
        assertTrue(((List<?>) call("CategoryFacade", "getAllCategoriesNames")).contains("amf_" + RUN));

        assertTrue(String.valueOf(call("ServerUsersFacade", "validateUserPassword", "x"))
                .startsWith("ERROR WFA.PasswordValidation: The password you have entered does not meet"));
        assertEquals("ERROR WFA.License: Missing license", call("WfaLicenseFacade", "getLicense"));
        assertEquals("LINUX", String.valueOf(((PlatformDetails) call("PlatformDetailsFacade", "getPlatformDetails")).platformName));

        PersistedLogEvent event = new PersistedLogEvent();
        event.setLevel("WARN");
        event.setCategory("flex.ui");
        event.setMessage("line " + RUN);
        event.setDate(new Date());
        call("LogService", "writeLogMessages", new ArrayList<>(Collections.singletonList(event)));
        assertTrue(new String(Files.readAllBytes(WfaServer.serverLog().toPath()), StandardCharsets.UTF_8)
                .matches("(?s).*WARN  \\[com\\.soltevo\\.wfa\\.ui\\.LogServiceImpl\\] [^\\n]*\\[UI\\] [^\\n]* flex\\.ui - line "
                        + RUN + "\n.*"));
    }
}
