/*
 * Starts the Launcher's main class in a child JVM using the same Java and the test class path. It
 * feeds the child an actions file that ticks twice and leaves, and captures everything the child
 * prints. The probe lines are then matched as exact substrings, so their counts are fixed by the
 * JEI test world: two categories and eight recipes, five of them in crafting.
 */
package com.synora.packai.client.jei;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The JEI coverage probe and the spam audit run once when JEI's runtime arrives, and the
 * layout collector logs NBT-bearing recipe stacks. They only
 * log, so the game is launched in its own process, as from the command line, and its output read.
 */
class JeiProbesTest {

    @Test
    void probesLogTheirSummaries() throws Exception {
        // A fresh temp directory for each run; the game directory "run" inside it reaches the
        // child through the packai.gameDir system property.
        Path dir = Files.createTempDirectory("packai-probes");
        // "leave" ends the scripted session, so the child exits and its output stream reaches its
        // end.
        Path actions = Files.writeString(dir.resolve("actions.txt"), "tick 2\nleave\n");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dpackai.gameDir=" + dir.resolve("run"), "-cp", classPath(),
                "standin.Launcher", JeiTestGame.world().toString(), actions.toString())
                .redirectErrorStream(true).start();
        // Reading to end of stream before waitFor keeps the child from stalling on a full output
        // pipe; stderr is merged in, so lines from either stream are captured here.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the child is still running after 60 seconds.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));

        assertTrue(out.contains("Pack AI jei_coverage cats=2 recipes=8 unsupported_cats=0 empty_cats=0"), out);
        assertTrue(out.contains("Pack AI jei_coverage.cat id=minecraft:crafting recipes=5 outputs=5 inputs=17"), out);
        assertTrue(out.contains("Pack AI spam_audit_done cats=2 recipes=8"), out);
        // The layout collector logs recipe stacks that carry NBT.
        assertTrue(out.contains("Pack AI nbt output id=minecraft:stone keys=[Polished]"), out);
    }

    /** The test class path without empty entries (an empty entry would put the working directory on it). */
    private static String classPath() {
        // Under Surefire its surefire.test.class.path property is used; otherwise the JVM's own
        // class path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // Example, with ":" as separator: "a.jar::b.jar" splits into a.jar, an empty entry and
        // b.jar, and is rejoined as "a.jar:b.jar".
        return Arrays.stream(cp.split(File.pathSeparator)).filter(e -> !e.isBlank())
                .collect(Collectors.joining(File.pathSeparator));
    }
}
