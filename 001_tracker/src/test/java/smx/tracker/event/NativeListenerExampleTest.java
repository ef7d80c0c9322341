package smx.tracker.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Scanner;

import org.junit.Test;

public class NativeListenerExampleTest {
    /**
     * Runs the README's native listener example as it says (the build leaves the host library in
     * target) and checks that the native side got each event with its listener's peer pointer.
     */
    @Test
    public void nativeHostReceivesEventsWithPeerPointers() throws Exception {
        // Source-file mode runs the example from the module directory. target and target/classes
        // are relative to it.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=target",
                "-cp", "target/classes", "../examples/NativeListenerExample.java").redirectErrorStream(true).start();
        // The "\\A" delimiter reads all output, stderr included, as one token. The output is read
        // before waitFor, so the child cannot block on a full pipe.
        String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(out, 0, p.waitFor());
        // Each event must appear on its own line, preceded by "native " and its peer pointer.
        for (String event : new String[] { "0xc001 ConnectEvent", "0xc002 BusyEvent", "0xc003 CommandCompleteEvent",
                "0xc004 MeasureDataEvent" })
            assertTrue(out, out.contains("native " + event + "\n"));
    }
}
