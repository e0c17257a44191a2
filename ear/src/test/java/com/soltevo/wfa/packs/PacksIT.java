package com.soltevo.wfa.packs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.soltevo.wfa.WfaServer.Answer;

/** /rest/packs: a pack of two made commands, its members, export (refused without a licence) and deletion. */
class PacksIT {

    @Test
    void packOfTwoCommandsListsItsMembersAndIsDeletedWithThem() throws Exception {
        String one = Content.command("pack one " + Content.SUFFIX);
        String two = Content.command("pack two " + Content.SUFFIX);
        String pack = Content.pack("pack " + Content.SUFFIX, one, two);

        String body = Content.call("GET", "/packs/" + pack, null).body;
        assertTrue(body.contains("pack one " + Content.SUFFIX) && body.contains("pack two " + Content.SUFFIX), body);
        assertTrue(Content.call("GET", "/packs/" + one + "/packs_containing_entity?entityType=CommandDefinition", null)
                .body.contains(pack));

        assertEquals(200, Content.call("DELETE", "/packs/" + two + "/remove_pack_from_entity?entityType=CommandDefinition&packUUID="
                + pack, null).status);
        assertFalse(Content.call("GET", "/packs/" + pack, null).body.contains("pack two " + Content.SUFFIX));
        assertTrue(Content.call("GET", "/packs/" + two + "/eligible_packs?entityType=CommandDefinition", null).body.contains(pack));

        String id = body.replaceAll("(?s)^.*?\"id\":(\\d+).*$", "$1");
        Answer edited = Content.call("PUT", "/packs/" + pack, "{\"id\":" + id + ",\"uuid\":\"" + pack + "\",\"name\":\"pack " + Content.SUFFIX
                + "\",\"description\":\"edited\",\"author\":\"tests\",\"certification\":\"NONE\",\"version\":{\"major\":1,\"minor\":1,\"revision\":0}}");
        assertEquals(201, edited.status, edited.body);
        body = Content.call("GET", "/packs/" + pack, null).body;
        assertTrue(body.contains("\"minor\":1") && body.contains("pack one " + Content.SUFFIX), body);

        Answer export = Content.call("POST", "/packs/export?fileName=pack" + Content.SUFFIX, "{\"uuidList\":[\"" + pack + "\"]}");
        assertEquals("Missing license", export.body);
        assertTrue(Content.call("GET", "/packs/" + pack + "/unlock", null).body.startsWith("Only objects in status"));

        assertEquals(200, Content.call("DELETE", "/packs/" + pack, null).status);
        String commands = Content.call("GET", "/commands", null).body;
        assertFalse(commands.contains(one), commands);
        assertTrue(commands.contains(two), commands);
    }
}
