/*
 * Rewrites each HTML page listed in a suite file into instrumented copies: a whitelist copy and a
 * sandbox copy. The whitelist copy's head begins with a script that lists hashes (or escaped
 * texts) of the page's own scripts plus a hook function. The sandbox copy's head begins with a DOM
 * sandbox script. main reads options into static flags, then enableSuite walks the suite line by
 * line and calls the two per-file methods, which parse the page through ScriptLocator, build hook
 * nodes by running generated markup through the shared Tidy instance, insert them and pretty-print
 * the result beside the source. Hook texts come from files under ./config relative to the working
 * directory, and the hook function text and the sandbox and inject nodes are cached in static
 * fields after first use.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class EnableBeep
{
    /**
     * Public because ScriptLocator and Whitelist read these flags directly; only parseOptions sets
     * them, so they are fixed before enableSuite starts.
     */
    public static boolean verbose = false;
    public static boolean whitelistHead = false;
    public static boolean nohash = false;
    /**
     * Appended after ".whitelist" or ".sandbox" in output file names; null means nothing is
     * appended.
     */
    private static String suffix = null;
    /**
     * --wl sets whitelistOnly, which skips the sandbox pass, and --dom sets sandboxOnly, which
     * skips the whitelist pass; with both set, neither pass runs for any page.
     */
    private static boolean whitelistOnly = false;
    private static boolean sandboxOnly = false;
    private static boolean injectScript = false;
    private static String injectScriptPath = null;
    private static Node injectScriptNode = null;
    private static String wlhookFunctionString = null;
    private static Node sandboxHookNode = null;
    private static Tidy tidy = null;
    /**
     * With stats set no files are written: the whitelist pass stops after computing the whitelist,
     * and the sandbox pass records script depth figures instead.
     */
    private static boolean stats = false;
    private static boolean jssha1 = false;

    static {
        // This one Tidy instance is shared by every parse and pretty-print in this class,
        // configured to report only errors and no warnings.
        tidy = new Tidy();
        tidy.setOnlyErrors(true);
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);
    }

    /**
     * Reads a text file whole and ends every line, the last included, with "\n" whatever the
     * original line endings were; on an I/O error it prints the trace and ends the JVM, so callers
     * never see null from a failed read.
     */
    private static String getFileAsString(String path) {
        try
        {
            LineNumberReader lnr = new LineNumberReader(new FileReader(path));
            String line;
            StringBuffer out = new StringBuffer();
            while((line = lnr.readLine()) != null) {
                out.append(line).append("\n");
            }
            lnr.close();
            return out.toString();
        }
        catch(java.io.IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
        return null;
    }


    private static String getWhitelistHookFunction() {

        // Loaded once and reused for every page; --jssha1 wins over --nohash, and with neither
        // flag the default hook file is used, so flags must be set before the first call.
        if (wlhookFunctionString == null) {
            wlhookFunctionString = jssha1 ? getFileAsString("./config/wlhook_sha1.js") : 
                              (nohash ? getFileAsString("./config/wlhook_nohash.js") : 
                                                         getFileAsString("./config/wlhook.js"));
        }

        return wlhookFunctionString;
    }

    /**
     * Builds markup that, if JSSecurity exists, fills JSSecurity.scriptHash with one key per
     * whitelist entry, each mapped to 1 so duplicate entries collapse into one key, then appends
     * the hook function text. The markup is parsed by Tidy and the first script element of the
     * result is returned. Entries go inside double quotes unchanged, which is why the nohash path
     * escapes them first.
     */
    private static Node genWhitelistHook(List<String> whitelist)
    {
        Iterator<String> iter = whitelist.iterator();
        StringBuffer whitelistHookString = new StringBuffer();

        whitelistHookString.append("<script type=\"text/javascript\">\n");
        whitelistHookString.append("if(JSSecurity) {\n");
        whitelistHookString.append("JSSecurity.scriptHash = new Object();\n");
        while (iter.hasNext()) {
            String hashedScript = iter.next();
            whitelistHookString.append("JSSecurity.scriptHash[\""+hashedScript+"\"] = 1;\n");
        }

        whitelistHookString.append(getWhitelistHookFunction());
        whitelistHookString.append("}\n </script>");


        // Converted to bytes with the platform default charset before Tidy parses them.
        ByteArrayInputStream bais = new ByteArrayInputStream(whitelistHookString.toString().getBytes());
        
        // The fragment is parsed as a document of its own, and the script element is then looked
        // up by tag name rather than by position.
        Document doc = tidy.parseDOM(bais, null);
        if (verbose) {
            tidy.pprint(doc, System.err);
        }
        NodeList hookNodeList = doc.getElementsByTagName("script");
        return hookNodeList.item(0);
    }

    /**
     * Returns the same node object on every call after the first, so every page's head receives
     * that one cached node.
     */
    private static Node genSandboxHook() {
        if (sandboxHookNode != null) {
            return sandboxHookNode;
        }
        StringBuffer sandboxHookString = new StringBuffer();
        sandboxHookString.append("<script type=\"text/javascript\">\n");
        sandboxHookString.append(getFileAsString("./config/domsandbox.js"));
        sandboxHookString.append("\n</script>");

        ByteArrayInputStream bais = new ByteArrayInputStream(sandboxHookString.toString().getBytes());
        Document doc = tidy.parseDOM(bais, null);
        if (verbose) tidy.pprint(doc, System.err);
        NodeList hookNodeList = doc.getElementsByTagName("script");
  
        sandboxHookNode = hookNodeList.item(0);
        return sandboxHookNode;  
    }

    /**
     * The src attribute is the -inject path exactly as given on the command line.
     */
    private static Node genInjectScriptNode()
    {

        if (injectScriptNode != null)
            return injectScriptNode;

        StringBuffer injectScriptNodeString = new StringBuffer();
        injectScriptNodeString.append("<script type=\"text/javascript\" src=\""+injectScriptPath+"\"></script>");
            

        ByteArrayInputStream bais = new ByteArrayInputStream(injectScriptNodeString.toString().getBytes());
        Document doc = tidy.parseDOM(bais, null);
        if (verbose) tidy.pprint(doc, System.err);
        NodeList hookNodeList = doc.getElementsByTagName("script");

        injectScriptNode = hookNodeList.item(0);
        return injectScriptNode;        
    }

    /**
     * The whitelist is computed from the page before any hook is inserted, so the inserted scripts
     * never appear in it.
     */
    private static void enableWhitelistForOneFile(String f)
    {
        Document doc = ScriptLocator.parseAsHTML(new File(f));

        // Calculate the whitelist
        List<String> whitelist = Whitelist.genWhitelist(doc);

        if (stats) {
            return;
        }

        // find where to place the JSSecurity.scriptHashList
        NodeList heads = doc.getElementsByTagName("head");
        // Assumes the parsed page has a head element; the first one found receives the hooks.
        Node headNode = heads.item(0);

        // place the hook function before any other code
        headNode.insertBefore(genWhitelistHook(whitelist), 
                              headNode.getFirstChild());

        // Inserted after the hook but also before the head's current first child, so with -inject
        // the external script ends up first in the head, ahead of the whitelist hook.
        if (injectScript) {
            // place the script include before any other code
            headNode.insertBefore(genInjectScriptNode(), 
                                  headNode.getFirstChild());
        }

        try {
            // Spaces are removed from the whole path, directories included; for example "pages/my
            // page.html" with suffix ".v2" is written to "pages/mypage.html.whitelist.v2".
            OutputStream out = new FileOutputStream(f.replaceAll(" ", "")+".whitelist"+(suffix==null ? "" : suffix));
            tidy.pprint(doc, out);
            out.close();
        }
        catch(java.io.IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Same flow as the whitelist pass but inserts the cached sandbox hook; in stats mode it only
     * adds this page's script depths to ScriptLocator's running totals.
     */
    private static void enableSandboxForOneFile(String f)
    {
        Document doc = ScriptLocator.parseAsHTML(new File(f));

        if (stats) {
            ScriptLocator.scriptDepthStats(doc);
            return;
        }

        // find where to place the sandbox hook
        NodeList heads = doc.getElementsByTagName("head");
        Node headNode = heads.item(0);

        // place the hook function before any other code
        headNode.insertBefore(genSandboxHook(), 
                              headNode.getFirstChild());

        if (injectScript) {
            // place the script include before any other code
            headNode.insertBefore(genInjectScriptNode(), 
                                  headNode.getFirstChild());
        }                

        try {
            OutputStream out = new FileOutputStream(f.replaceAll(" ", "")+".sandbox"+(suffix==null ? "" : suffix));
            tidy.pprint(doc, out);
            out.close();
        }
        catch(java.io.IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    private static void enableSuite(String suite)
    {
        try
        {
            LineNumberReader lnr = new LineNumberReader(new FileReader(suite));
            String line;
            while((line = lnr.readLine()) != null)
            {
                String f = line.replace("file://","");
                System.out.println(f+" ....");
                if (!sandboxOnly) 
                    enableWhitelistForOneFile(f);
                if (!whitelistOnly)
                    enableSandboxForOneFile(f);
                // Tidy's error stream is flushed after each page so its messages appear next to
                // that page's progress line.
                tidy.getErrout().flush();
            }
            lnr.close();
        }
        catch(java.io.IOException e)
        {
            e.printStackTrace();
            System.exit(-1);
        }

        // Printed once after all pages, from the totals scriptDepthStats accumulated.
        if (stats) {
            ScriptLocator.printOverallStats();
        }

    }

    private static void usage()
    {
        // Ends the JVM with status -1; parseOptions also accepts --nohash, --stats and --jssha1,
        // which this text does not list.
        System.out.println("java BeepEnable <filename.pltsuite> [--whitelisthead] [--verbose] [--wl | --dom] [-inject <path to script>] [-suffix <suffix>]");
        System.exit(-1);
    }

    private static void parseOptions(String[] argv)
    {
        // Scans every argument, including argv[0], the suite path, which matches no option and is
        // skipped like any unrecognised argument. -inject and -suffix consume the next argument,
        // and usage ends the program when it is missing.
        for(int i = 0; i < argv.length; i++)
        {
            if (argv[i].equals("--nohash"))
            {
                nohash = true;
            }
            else if (argv[i].equals("--stats"))
            {
                stats = true;
            }
            else if (argv[i].equals("--verbose"))
            {
                verbose = true;
            }
            else if (argv[i].equals("--whitelisthead"))
            {
                whitelistHead = true;
            }
            else if (argv[i].equals("--jssha1")) 
            {
                jssha1 = true;
            }
            else if (argv[i].equals("--wl"))
            {
                whitelistOnly = true;
            }
            else if (argv[i].equals("--dom"))
            {
                sandboxOnly = true;
            }
            else if (argv[i].equals("-inject"))
            {
                if ((i+1) >= argv.length)
                    usage();

                injectScript = true;
                i++;
                injectScriptPath = argv[i];
            }
            else if (argv[i].equals("-suffix"))
            {
                if ((i+1) >= argv.length)
                    usage();

                i++;
                suffix = argv[i];
            }
        }
    }

    public static void main(String[] args)
    {
        if (args.length == 0)
            usage();

        // With only the suite path there are no options to parse, so every flag keeps its default.
        if (args.length > 1)
            parseOptions(args);
        enableSuite(args[0]);
    }
}
