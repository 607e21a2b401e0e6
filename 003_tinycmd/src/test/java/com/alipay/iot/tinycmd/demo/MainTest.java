/*
 * Starts Main in a separate JVM with this test's class path and writes menu entries to its
 * standard input. It captures the output in a file and counts how many times the "Input command: "
 * prompt appears.
 */
package com.alipay.iot.tinycmd.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Main's menu loop, run as the program is started. Without a device at its port the open fails,
 * is printed, and the menu runs all the same.
 */
public class MainTest {

    private static String run(String input) throws Exception {
        // Output goes to a file rather than a pipe, so it cannot fill up and block Main while the
        // test waits.
        File log = File.createTempFile("tinycmd-main", ".log");
        log.deleteOnExit();
        Process p = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        // Closing stdin after writing the input gives Main an end of input.
        try (OutputStream in = p.getOutputStream()) {
            in.write(input.getBytes(StandardCharsets.UTF_8));
        }
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        // Killed in any case, so a hung Main does not outlive the test; whether it ended in time
        // is checked next.
        p.destroyForcibly();
        assertTrue("Main did not end", ended);
        assertEquals(0, p.exitValue());
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    private static int menus(String out) {
        // The -1 limit keeps a trailing empty piece, so the prompt count is the piece count minus
        // one. For example, text ending in a second prompt splits into 3 pieces, giving 2.
        return out.split("Input command: ", -1).length - 1;
    }

    @Test
    public void zeroOrEndOfInputEndsTheProgramAndOtherEntriesShowTheMenuAgain() throws Exception {
        // Entry 9 brings the menu back and 0 ends the program, so 7 is never read and the prompt
        // appears twice.
        String out = run("9\n0\n7\n");
        assertEquals(2, menus(out));
        // End of input after 9 also ends the program after two prompts.
        assertEquals(2, menus(run("9\n")));
    }
}
