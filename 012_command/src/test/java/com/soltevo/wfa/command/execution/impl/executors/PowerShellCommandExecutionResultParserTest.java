/*
 * Tests how the parser reads CLIXML from PowerShell output into parameter definitions, return
 * values and failure messages. The helpers objs and parameter build the CLIXML by hand. objs wraps
 * each member fragment in its own Obj/MS pair inside one Objs root, so each parameter call becomes
 * one parameter record. Each test builds a parser from such a string and reads one kind of result
 * from it.
 */
package com.soltevo.wfa.command.execution.impl.executors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltevo.wfa.command.model.CommandParameterType;
import com.soltevo.wfa.command.model.ParameterDefinition;
import com.soltevo.wfa.common.WfaException;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PowerShellCommandExecutionResultParserTest {

    /**
     * For objs("a", "b") the result is "<Objs><Obj><MS>a</MS></Obj><Obj><MS>b</MS></Obj></Objs>";
     * with no arguments it is just "<Objs></Objs>".
     */
    private static String objs(String... members) {
        StringBuilder sb = new StringBuilder("<Objs>");
        for (String ms : members) {
            sb.append("<Obj><MS>").append(ms).append("</MS></Obj>");
        }
        return sb.append("</Objs>").toString();
    }

    /**
     * The help message is the name followed by " help", which the first test checks as the
     * description; an empty validValues or aliases argument is written as an empty element.
     */
    private static String parameter(String name, String type, String mandatory, String validValues, String aliases) {
        return "<S N=\"Name\">" + name + "</S><S N=\"Type\">" + type + "</S><B N=\"IsMandatory\">" + mandatory
                + "</B><S N=\"HelpMessage\">" + name + " help</S><S N=\"ValidValues\">" + validValues
                + "</S><S N=\"Aliases\">" + aliases + "</S>";
    }

    @Test
    void parameterDefinitionsComeFromTheDeclaredTypesValidateSetsAndCapacityAliases() {
        Set<ParameterDefinition> parameters = new PowerShellCommandExecutionResultParser(objs(
                parameter("VolumeName", "String", "true", "", ""),
                parameter("Size", "Int64", "false", "", "Size_Capacity"),
                parameter("Mode", "String", "false", "thin,thick", ""),
                parameter("Count", "Int32", "false", "", "Number"))).getParameterDefinitions();

        // The four definitions are read back by position, so the test relies on the returned set
        // iterating in name order (Count, Mode, Size, VolumeName), not in the order they were
        // written.
        Iterator<ParameterDefinition> byName = parameters.iterator();
        ParameterDefinition count = byName.next();
        ParameterDefinition mode = byName.next();
        ParameterDefinition size = byName.next();
        ParameterDefinition volumeName = byName.next();
        assertEquals("Count", count.getName());
        // Count carries the alias Number, yet Int32 is still expected to map to Integer; only the
        // Size_Capacity alias on an Int64 is expected to yield Capacity.
        assertEquals(CommandParameterType.Integer, count.getType());
        // A String with ValidValues "thin,thick" is expected to become an Enum whose values keep
        // the comma-joined text as given.
        assertEquals(CommandParameterType.Enum, mode.getType());
        assertEquals("thin,thick", mode.getEnumValues());
        assertEquals(CommandParameterType.Capacity, size.getType());
        assertEquals(CommandParameterType.String, volumeName.getType());
        assertEquals(true, volumeName.isMandatory());
        assertEquals("VolumeName help", volumeName.getDescription());
    }

    @Test
    void aValidateSetOnABooleanOrAnUnknownTypeIsRefused() {
        // A valid-value list is expected to turn a String into an Enum, but on a Boolean it must
        // make reading fail rather than be ignored.
        assertThrows(WfaException.class, () -> new PowerShellCommandExecutionResultParser(
                objs(parameter("Force", "Boolean", "false", "yes,no", ""))).getParameterDefinitions());
        // IntPtr maps to no parameter type, so reading the definitions is expected to throw
        // instead of falling back to String.
        assertThrows(WfaException.class, () -> new PowerShellCommandExecutionResultParser(
                objs(parameter("Handle", "IntPtr", "false", "", ""))).getParameterDefinitions());
    }

    @Test
    void returnValuesAndFailureMessagesAreReadFromTheClixml() {
        Map<String, String> values = new PowerShellCommandExecutionResultParser(
                objs("<S N=\"VolumeName\">vol1</S><I64 N=\"Size\">1024</I64>")).getReturnValues();
        // Both the string member and the 64-bit integer member come back as text, keyed by their N
        // attribute.
        assertEquals(2, values.size());
        assertEquals("vol1", values.get("VolumeName"));
        assertEquals("1024", values.get("Size"));

        String error = "<Objs><Obj><ToString>Failed_x000D__x000A_at line 3</ToString></Obj></Objs>";
        // The escaped carriage return and line feed in the ToString text are expected to come back
        // as two line feeds.
        assertEquals("Failed\n\nat line 3", new PowerShellCommandExecutionResultParser(error).getFailureMessage());
        // stderr that holds no error record is no failure; stderr that is no CLIXML is one
        assertNull(new PowerShellCommandExecutionResultParser(objs("<S N=\"a\">b</S>")).getFailureMessage());
        assertEquals("", new PowerShellCommandExecutionResultParser("warning: not xml").getFailureMessage());
    }
}
