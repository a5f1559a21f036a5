import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnableBeepTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static final String USAGE = "java BeepEnable <filename.pltsuite> [--whitelisthead]";

    /** Writes each page into the folder and a suite naming them, the first as a file:// URL. */
    private String suite(String... pages) throws Exception
    {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < pages.length; i++) {
            File page = new File(dir.getRoot(), "page" + i + ".html");
            Files.write(page.toPath(), pages[i].getBytes(StandardCharsets.UTF_8));
            lines.append(i == 0 ? "file://" : "").append(page.getPath()).append("\n");
        }
        File suite = new File(dir.getRoot(), "suite.txt");
        Files.write(suite.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        return suite.getPath();
    }

    @Test
    public void printsUsageWithoutSuiteOrInjectPath() throws Exception
    {
        ChildJvm none = ChildJvm.run("EnableBeep");
        assertEquals(255, none.status);
        assertTrue(none.out, none.out.startsWith(USAGE));

        ChildJvm inject = ChildJvm.run("EnableBeep", suite("<html><head></head></html>"), "-inject");
        assertEquals(255, inject.status);
        assertTrue(inject.out, inject.out.contains(USAGE));
    }

    @Test
    public void statsPrintsScriptDepthsAndWritesNoCopies() throws Exception
    {
        String suite = suite(
            "<html><head><title>a</title><script>a()</script></head>"
                + "<body onload=\"b()\"><div><script>c()</script></div></body></html>",
            "<html><head><title>b</title></head><body><div><p onclick=\"d()\">x</p></div></body></html>",
            "<html><head><title>c</title></head><body><p>no scripts</p></body></html>");
        ChildJvm r = ChildJvm.run("EnableBeep", suite, "--stats");

        assertEquals(r.out, 0, r.status);
        String bar = "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&";
        assertTrue(r.out, r.out.contains("Average script depth is 4.0\n"));
        assertTrue(r.out, r.out.contains("Average script depth is 5.0\n"));
        assertTrue(r.out, r.out.contains("Average script depth is NaN\n"));
        assertTrue(r.out, r.out.contains(bar + "\nOverall average script depth is 4.25\n" + bar));
        for (String name : dir.getRoot().list())
            assertFalse(name, name.contains(".whitelist") || name.contains(".sandbox"));
    }
}
