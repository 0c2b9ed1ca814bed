/*
 * Checks ValdeRix_2 from the outside by launching it with the java command of the running JDK and
 * reading back everything it printed. Each test picks JVM options and arguments, calls run, and
 * then asserts that given snippets appear in order in the combined output. The third test
 * recompiles HugeObject with finalizeHIDE renamed to finalize into the temporary directory, and
 * puts that directory ahead of target/classes on the class path.
 */
package ValdeRix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ValdeRix_2 in a JVM of its own, since it ends in System.exit or an
 * OutOfMemoryError, and checks its exit code and what it prints.
 */
class ValdeRix_2Test {
    /**
     * The child JVM runs on the same platform, so a two-line expected text must be joined with
     * this separator.
     */
    private static final String NL = System.lineSeparator();

    /**
     * A fresh directory for each test, holding the captured output and, in the third test, the
     * recompiled class.
     */
    @TempDir
    Path tempDir;

    @Test
    void firstFormEndsWhenWeakRefListFillsBoundedHeap() throws Exception {
        // A 32 MB heap bounds how long the run can keep allocating before it reaches the
        // out-of-memory path.
        String out = run("-Xmx32m", "-cp", "target/classes", "ValdeRix.ValdeRix_2", "20");
        assertInOrder(out,
                "saved a hard reference to 3rd weakref's referent",
                "we will touch weakref 10 later",
                "we will touch weakref 12 later",
                "we will touch weakref 15 later",
                "After creating weakref 20, touching weakref numbers 10, 12 and 15",
                "created another thousand HugeObjects",
                "Out of memory exception",
                "Test completed");
    }

    @Test
    void touchBeforeWeakref10IsSavedEndsInOtherException() throws Exception {
        String out = run("-Xmx32m", "-cp", "target/classes", "ValdeRix.ValdeRix_2", "5");
        assertFalse(out.contains("we will touch weakref"), out);
        assertInOrder(out, "After creating weakref 5", "Other exception",
                "NullPointerException", "Test completed");
    }

    @Test
    void secondFormDumpsStateWhenFirstHugeObjectIsFinalized() throws Exception {
        // Overriding finalize lets the garbage collector call it on each HugeObject it reclaims.
        String source = Files.readString(Path.of("src/main/java/ValdeRix/HugeObject.java"))
                .replace("finalizeHIDE()", "finalize()");
        Path file = Files.createDirectories(tempDir.resolve("ValdeRix")).resolve("HugeObject.java");
        Files.writeString(file, source);
        // A result of 0 means compilation succeeded; target/classes lets the copied source resolve
        // the other classes of the package.
        int compiled = ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", "target/classes", "-d", tempDir.toString(), file.toString());
        assertEquals(0, compiled);

        // Because the temporary directory comes first, its HugeObject wins over the one in
        // target/classes.
        String out = run("-cp", tempDir + File.pathSeparator + "target/classes", "ValdeRix.ValdeRix_2");
        assertInOrder(out,
                "HugeObject being GC'd.",
                "The WeakReference to HugeObject number 3" + NL + " is still valid (non-null).",
                "The WeakReferences in the ReferenceQueue are",
                "Test completed");
        assertTrue(out.contains(" was set to null."), "no weak reference was cleared");
    }

    private String run(String... javaArgs) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(List.of(javaArgs));
        File output = tempDir.resolve("output.txt").toFile();
        // Writing to a file rather than a pipe keeps a chatty child from blocking on a full
        // buffer; stderr is merged so exception text is checked too.
        Process process = new ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(output)
                .start();
        boolean ended = process.waitFor(2, TimeUnit.MINUTES);
        // Kills a hung child so it does not outlive the test.
        if (!ended) process.destroyForcibly();
        assertTrue(ended, "ValdeRix_2 did not end");
        String out = Files.readString(output.toPath());
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    /**
     * Each search starts just past the previous match, so texts must appear in the given order
     * without overlapping; for example, "ab" then "b" in "xaby" fails, because "b" is searched
     * from index 3.
     */
    private static void assertInOrder(String out, String... expected) {
        int from = 0;
        for (String text : expected) {
            int at = out.indexOf(text, from);
            assertTrue(at >= 0, "missing, or out of order: " + text);
            from = at + text.length();
        }
    }
}
