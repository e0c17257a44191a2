package com.soltevo.wfa.asup.scrubber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soltevo.wfa.common.WfaException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbDumpFileScrubberTest {

    @TempDir
    Path dir;

    @Test
    void secretsAreCrossedOutInPlaceAndTheRestOfTheDumpStays() throws IOException {
        // The padding puts the first statement across the scrubber's 32 KB read boundary.
        char[] padding = new char[32 * 1024 - 20];
        Arrays.fill(padding, '-');
        String head = "-- " + new String(padding) + "\n";
        String dump = head
                // Column list in another order than the default positions: name stays, password and
                // e-mail go; commas and escaped quotes inside values are part of the value.
                + "INSERT INTO `user` (`id`,`password`,`name`,`email`) VALUES (1,'s3cr,et','admin','a@b.c'),(2,'it\\'s','bob',NULL);\n"
                // Not a table to scrub, though its name starts with one.
                + "insert   into `users` VALUES (1,'n','keep','keep2');\n"
                // Only rows whose config_key is a secret lose their config_value.
                + "Insert Into `global_config` VALUES (1,'x','smtp.password','topsecret'),(2,'y','asup.enabled','true');\n"
                + "INSERT INTO `command_credential` VALUES (1,'host1','root','pw',1);\n";
        String expected = head
                + "INSERT INTO `user` (`id`,`password`,`name`,`email`) VALUES (1,'xxxxxxx','admin','xxxxx'),(2,'xxxxx','bob',NULL);\n"
                + "insert   into `users` VALUES (1,'n','keep','keep2');\n"
                + "Insert Into `global_config` VALUES (1,'x','smtp.password','xxxxxxxxx'),(2,'y','asup.enabled','true');\n"
                + "INSERT INTO `command_credential` VALUES (1,'host1','root','xx',1);\n";

        File file = write(dump);
        new DbDumpFileScrubber().scrubFile(file);

        assertEquals(expected, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void aValueTooLongToBeASecretRefusesTheFile() throws IOException {
        char[] value = new char[600];
        Arrays.fill(value, 'a');
        File file = write("\nINSERT INTO `user` VALUES (1,'n','" + new String(value) + "','e');\n");

        assertThrows(WfaException.class, () -> new DbDumpFileScrubber().scrubFile(file));
    }

    private File write(String content) throws IOException {
        Path file = dir.resolve("backup.sql");
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        return file.toFile();
    }
}
