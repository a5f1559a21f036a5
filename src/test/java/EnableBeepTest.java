/*
 * Tests EnableBeep as a child JVM, over a suite file of temporary pages, and checks its usage
 * text, exit status, statistics and the .whitelist and .sandbox copies it writes. Most tests
 * rewrite one page, append an outside script to the chosen copy and replay that copy in Browser,
 * which prints one run or blocked line per script and handler. The page's own scripts must still
 * run and the appended one must be blocked, and counting blocked lines shows that nothing else was
 * stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EnableBeepTest
{
    /**
     * Each test gets a fresh folder, so the fixed names suite.txt and page.html never meet files
     * from another test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static final String USAGE = "java BeepEnable <filename.pltsuite> [--whitelisthead]";

    /**
     * Every page has a head script, a body onload handler and a body script with a src; %s puts
     * each test's own markup just before </body>, which is why those three recur in the expected
     * lines.
     */
    private static final String PAGE = "<html><head><title>p</title><script>var x = 1;</script></head>"
        + "<body onload=\"init()\"><div><script src=\"/js/lib.js\"></script></div>%s</body></html>";

    private File write(String name, String text) throws Exception
    {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Writes a suite naming the pages, the first as a file:// URL, and runs EnableBeep on it. */
    private ChildJvm enableBeep(String[] options, File... pages) throws Exception
    {
        StringBuilder lines = new StringBuilder();
        for (File page : pages)
            lines.append(lines.length() == 0 ? "file://" : "").append(page.getPath()).append("\n");
        String[] args = new String[options.length + 1];
        // The suite path is always the first argument, and the options follow it.
        args[0] = write("suite.txt", lines.toString()).getPath();
        System.arraycopy(options, 0, args, 1, options.length);
        return ChildJvm.run("EnableBeep", args);
    }

    /** Rewrites one page, adds a script of its own to the chosen copy and runs it in the browser. */
    private String browse(String body, String copy, String... options) throws Exception
    {
        File page = write("page.html", String.format(PAGE, body));
        ChildJvm r = enableBeep(options, page);
        // Passing the child's output as the message shows it whenever the status is not 0.
        assertEquals(r.out, 0, r.status);
        // A copy is named by the page path plus its suffix, e.g. page.html.whitelist.
        File out = new File(page.getPath() + copy);
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // stolen() is a script the rewrite never saw; it goes just before </body>, so it is the
        // last script the browser meets.
        Files.write(out.toPath(), text.replace("</body>", "<script>stolen()</script></body>")
            .getBytes(StandardCharsets.UTF_8));
        return ChildJvm.run("Browser", out.getPath()).out;
    }

    private static void assertLines(String out, String... lines)
    {
        for (String line : lines)
            assertTrue(out, out.contains("\n" + line + "\n"));
    }

    private static int blocked(String out)
    {
        // The limit -1 keeps trailing empty pieces, so pieces minus one counts lines starting with
        // "blocked "; a match on the very first line, with no newline before it, is not counted.
        return out.split("\nblocked ", -1).length - 1;
    }

    @Test
    public void printsUsageWithoutSuiteOrInjectPath() throws Exception
    {
        // With no arguments the usage must come first in the output; -inject with no path after it
        // must also fail with 255 and print the usage somewhere.
        ChildJvm none = ChildJvm.run("EnableBeep");
        assertEquals(255, none.status);
        assertTrue(none.out, none.out.startsWith(USAGE));

        ChildJvm inject = enableBeep(new String[] { "-inject" }, write("p.html", "<html></html>"));
        assertEquals(255, inject.status);
        assertTrue(inject.out, inject.out.contains(USAGE));
    }

    @Test
    public void statsPrintsScriptDepthsAndWritesNoCopies() throws Exception
    {
        ChildJvm r = enableBeep(new String[] { "--stats" },
            write("a.html", "<html><head><title>a</title><script>a()</script></head>"
                + "<body onload=\"b()\"><div><script>c()</script></div></body></html>"),
            write("b.html", "<html><head><title>b</title></head><body><div><p onclick=\"d()\">x</p></div></body></html>"),
            write("c.html", "<html><head><title>c</title></head><body><p>no scripts</p></body></html>"));

        assertEquals(r.out, 0, r.status);
        String bar = "&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&";
        // The per-page figures are 4.0 over a's three scripts and 5.0 for b's one handler, and c
        // has none, so 0/0 gives NaN. The overall 4.25 is (12 + 5) / 4, taken over all scripts
        // rather than over pages (that would give 4.5), and c adds nothing to it.
        assertLines(r.out, "Average script depth is 4.0", "Average script depth is 5.0",
            "Average script depth is NaN", bar + "\nOverall average script depth is 4.25\n" + bar);
        // --stats must only measure: no file in the folder may carry a .whitelist or .sandbox
        // name.
        for (String name : dir.getRoot().list())
            assertFalse(name, name.contains(".whitelist") || name.contains(".sandbox"));
    }

    @Test
    public void whitelistRunsOwnScriptsOnly() throws Exception
    {
        // With src="" Browser treats the script as inline, so var y = 2; is hashed and run as
        // code; --wl must leave no sandbox copy.
        String out = browse("<script src=\"\">var y = 2;</script>", ".whitelist", "--wl");
        assertLines(out, "run var x = 1;", "run init()", "run /js/lib.js", "run var y = 2;", "blocked stolen()");
        assertEquals(out, 1, blocked(out));
        assertFalse(new File(dir.getRoot(), "page.html.sandbox").exists());
    }

    @Test
    public void javaScriptSha1MatchesJavaForNonAscii() throws Exception
    {
        // &eacute; parses to a non-ASCII character, so say(...) runs only if the hash made by the
        // page's own SHA-1 under --jssha1 agrees with EnableBeep's for the same text.
        String out = browse("<p onclick=\"say('&eacute;')\">x</p>", ".whitelist", "--jssha1");
        assertLines(out, "run var x = 1;", "run init()", "run /js/lib.js", "blocked stolen()");
        // Only the prefix is checked, so the test does not depend on how the child prints the
        // accented character.
        assertTrue(out, out.contains("\nrun say("));
        assertEquals(out, 1, blocked(out));
    }

    @Test
    public void nohashRunsEscapedText() throws Exception
    {
        // The script holds quotes, backslashes and a newline; Browser prints only the first line,
        // which must match exactly, so --nohash must carry the text through intact.
        String out = browse("<script>var s = \"a \\\"q\\\" \\\\ b\";\nvar t = 2;</script>", ".whitelist", "--nohash");
        assertLines(out, "run var x = 1;", "run var s = \"a \\\"q\\\" \\\\ b\";", "run /js/lib.js", "blocked stolen()");
        assertEquals(out, 1, blocked(out));
    }

    @Test
    public void whitelistHeadBlocksBodyScripts() throws Exception
    {
        // Only head scripts are listed with --whitelisthead, so the page's own onload handler and
        // body script are blocked.
        String out = browse("", ".whitelist", "--whitelisthead");
        assertLines(out, "run var x = 1;", "blocked init()", "blocked /js/lib.js");
    }

    @Test
    public void sandboxBlocksScriptsUnderClassSandbox() throws Exception
    {
        // The div has sandbox as one class among several, and both its script and its onclick must
        // be blocked; stolen() sits outside the box, which is why exactly two lines are blocked.
        String out = browse("<div class=\"box sandbox\"><script>bad()</script><p onclick=\"evil()\">x</p></div>",
            ".sandbox", "--dom");
        assertLines(out, "run var x = 1;", "run init()", "run /js/lib.js", "blocked bad()", "blocked evil()");
        assertEquals(out, 2, blocked(out));
        assertFalse(new File(dir.getRoot(), "page.html.whitelist").exists());
    }

    @Test
    public void injectAndSuffixNameAndLeadTheCopies() throws Exception
    {
        // The space in the page name is dropped from the copy names, and -suffix goes after
        // .whitelist or .sandbox.
        ChildJvm r = enableBeep(new String[] { "-inject", "/js/extra.js", "-suffix", ".htm" },
            write("my page.html", String.format(PAGE, "")));
        assertEquals(r.out, 0, r.status);
        // The injected script must be the first element in <head>; \s* allows for any whitespace
        // the rewrite puts after the tag.
        Pattern first = Pattern.compile("<head>\\s*<script type=\"text/javascript\" src=\"/js/extra.js\">");
        for (String copy : new String[] { "mypage.html.whitelist.htm", "mypage.html.sandbox.htm" }) {
            String text = new String(Files.readAllBytes(new File(dir.getRoot(), copy).toPath()), StandardCharsets.UTF_8);
            assertTrue(text, first.matcher(text).find());
        }
    }
}
