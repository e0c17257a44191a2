package com.soltevo.wfa.designer;

import static com.soltevo.wfa.designer.Designer.SUFFIX;
import static com.soltevo.wfa.designer.Designer.call;
import static com.soltevo.wfa.designer.Designer.field;
import static com.soltevo.wfa.designer.Designer.quote;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soltevo.wfa.WfaServer.Answer;

import org.junit.jupiter.api.Test;

/** Functions through /rest/functions: MVEL definitions saved and called from a test expression. */
class FunctionsIT {

    static String function(String name, String definition) {
        return "{\"name\":" + quote(name) + ",\"mvelDefinition\":" + quote(definition)
                + ",\"argumentNumber\":1,\"certification\":\"NONE\",\"version\":{\"major\":1,\"minor\":0,\"revision\":0}}";
    }

    @Test
    void aFunctionIsSavedAndCalledFromAnExpression() throws Exception {
        String name = "it_double_" + SUFFIX;
        String function = function(name, "def " + name + "(n) { return n * 2; }");
        assertEquals(201, call("POST", "/functions", function).status);
        String uuid = field(call("GET", "/functions", null).body, name, "uuid");
        String test = "{\"functionRepresentation\":" + function + ",\"testSyntax\":";
        assertTrue(call("POST", "/functions/test_function_expression", test + quote("'vol_' + " + name + "(21)") + "}")
                .body.contains("\"value\":\"vol_42\""));

        Answer unbalanced = call("POST", "/functions/test_function_expression", test + quote(name + "(") + "}");
        assertTrue(unbalanced.status == 500 && unbalanced.body.contains("unbalanced braces"), unbalanced.body);
        Answer broken = call("POST", "/functions", function(name + "_x", "def " + name + "_x(n) { return n * ; }"));
        assertTrue(broken.status == 500 && broken.body.contains("not a statement"), broken.body);

        // a save-as renames the function, not the same letters inside another word of its definition
        String word = "it_word_" + SUFFIX;
        assertEquals(201, call("POST", "/functions", function(word, "def " + word + "(n) { return '" + word + "s' + n; }")).status);
        String wordUuid = field(call("GET", "/functions", null).body, word, "uuid");
        assertEquals(201, call("PUT", "/functions/" + wordUuid + "?saveAsName=" + word + "_copy",
                call("GET", "/functions/" + wordUuid, null).body).status);
        assertTrue(call("GET", "/functions", null).body.contains("def " + word + "_copy(n) { return '" + word + "s' + n; }"));

        assertEquals(200, call("DELETE", "/functions/" + uuid, null).status);
        assertEquals(404, call("GET", "/functions/" + uuid, null).status);
    }
}
