/*
 * Finds the elements of a parsed HTML page that carry script, either as script elements or through
 * any of the listed event handler attributes, and parses files into DOM documents with its own
 * quiet Tidy instance. getAllScripts, built on elementContainsScript, is the entry point used by
 * Whitelist and by the depth statistics, while getScriptsInElement extracts the handler code of
 * one element. scriptDepthStats keeps running totals in static fields across pages so
 * printOverallStats can report one average for the whole run.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class ScriptLocator
{
    private static Tidy tidy = null;
    static {
        tidy = new Tidy();
        tidy.setOnlyErrors(true);
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);
    }

    /**
     * Attribute names treated as inline script; an element counts as scripted when any of them has
     * a non-empty value, and getScriptsInElement returns handler code in this array's order.
     */
    public static String[] eventHandlerNames = {
	"fscommand",
	"onabort",
	"onactivate",
	"onafterprint",
	"onafterupdate",
	"onbeforeactivate",
	"onbeforecopy",
	"onbeforecut",
	"onbeforedeactivate",
	"onbeforeeditfocus",
	"onbeforepaste",
	"onbeforeprint",
	"onbeforeunload",
	"onbegin",
	"onblur",
	"onbounce",
	"oncellchange",
	"onchange",
	"onclick",
	"oncontextmenu",
	"oncontrolselect",
	"oncopy",
	"oncut",
	"ondataavailible",
	"ondatasetchanged",
	"ondatasetcomplete",
	"ondblclick",
	"ondeactivate",
	"ondrag",
	"ondragend",
	"ondragleave",
	"ondragenter",
	"ondragover",
	"ondragdrop",
	"ondrop",
	"onend",
	"onerror",
	"onerrorupdate",
	"onexit",
	"onfilterchange",
	"onfinish",
	"onfocus",
	"onfocusin",
	"onfocusout",
	"onhelp",
	"onkeydown",
	"onkeypress",
	"onkeyup",
	"onlayoutcomplete",
	"onload",
	"onlosecapture",
	"onmediacomplete",
	"onmediaerror",
	"onmousedown",
	"onmouseenter",
	"onmouseleave",
	"onmousemove",
	"onmouseout",
	"onmouseover",
	"onmouseup",
	"onmousewheel",
	"onmove",
	"onmoveend",
	"onmovestart",
	"onoutofsync",
	"onpaste",
	"onpause",
	"onprogress",
	"onpropertychange",
	"onreadystatechange",
	"onrepeat",
	"onreset",
	"onresize",
	"onresizeend",
	"onresizestart",
	"onresume",
	"onreverse",
	"onrowenter",
	"onrowexit",
	"onrowdelete",
	"onrowinserted",
	"onscroll",
	"onseek",
	"onselect",
	"onselectionchange",
	"onselectstart",
	"onstart",
	"onstop",
	"onsynchrestored",
	"onsubmit",
	"ontimeerror",
	"ontrackchange",
	"onunload",
	"onurlflip",
	"seeksegmenttime" };


    private static boolean elementContainsScript(Element e)
    {

	// The tag name is lower-cased first, so SCRIPT and Script match too.
	if (e.getTagName().toLowerCase().equals("script")) {
            if (EnableBeep.verbose) {
                if (!e.getAttribute("src").equals("")) {
    		    System.err.println("Found script " + e.getAttribute("src"));
	       	}
                else {
                    // An inline script is shown by its first child's text, cut to at most 32
                    // characters; a script with no child prints EMPTY.
                    String txt = e.getFirstChild()!=null ? e.getFirstChild().getNodeValue() : "EMPTY";
                    int len = txt.length()>32 ? 32 : txt.length();
                    System.err.println("Found script "+txt.substring(0, len));
                }
            }
	    return true;
        }

	for(int i = 0; i < eventHandlerNames.length; i++)
	{
	    // DOM getAttribute returns an empty string for an absent attribute, so an empty handler
	    // and a missing one are treated alike.
	    if (!e.getAttribute(eventHandlerNames[i]).equals(""))
		return true;
	}

	return false;
    }

    /**
     * Returns the raw handler values, untrimmed, one per non-empty attribute; for a script element
     * it yields nothing unless that element also has handler attributes.
     */
    public static List<String> getScriptsInElement(Element e)
    {
        List<String> scripts = new ArrayList<String>();

        for(int i = 0; i < eventHandlerNames.length; i++)
        {
            String val = e.getAttribute(eventHandlerNames[i]);
            if (!val.equals(""))
                scripts.add(val);
        }

        return scripts;

    }

    public static List<Element> getAllScripts(Document d)
    {
	NodeList elements;
        List<Element> scripts = new ArrayList<Element>();
	
        // With --whitelisthead only descendants of the first head are scanned, and a page without
        // a head yields an empty list.
        if (EnableBeep.whitelistHead)
        {
            NodeList headNodes = d.getElementsByTagName("head");

            if (headNodes.getLength() <= 0)
                return scripts;
            
            Element head = (Element)headNodes.item(0);
            elements = head.getElementsByTagName("*");
        }
        else
        {
            // The "*" wildcard returns every element in document order, so the result keeps page
            // order.
            elements = d.getElementsByTagName("*");
        }

	for(int i = 0; i < elements.getLength(); i++)
	{
	    Element e = (Element)(elements.item(i));
            if (elementContainsScript(e))
	        scripts.add(e);
	}

	return scripts;
    }


    /**
     * Counts the node itself plus every ancestor up to and including the Document node; a script
     * inside head, inside html, under the document gives 1+1+1+1 = 4.
     */
    private static int getElementDepth(Node n)
    {
	if (n.getParentNode()!=null)
	{
	    return 1 + getElementDepth(n.getParentNode());
	}
	else 
	{
	    return 1;
	}
    }

    public static void scriptDepthStats(Document d)
    {
	int depthAccum = 0;

	List<Element> scripts = getAllScripts(d);
        Iterator<Element> iter = scripts.iterator();
	while(iter.hasNext())
	{
	    depthAccum += getElementDepth(iter.next());
	}

	// Floating-point division of the page total by the page's script count; a page with no scripts
	// prints 0/0 as NaN and adds nothing to the totals.
	System.out.println("Average script depth is "+(double)depthAccum/scripts.size());
        totalDepthAccum += depthAccum;
        totalScripts += scripts.size();
    }

    /**
     * Running totals over every page passed to scriptDepthStats; averaging these gives a mean
     * weighted by script count, not a mean of per-page averages.
     */
    static int totalDepthAccum = 0;
    static int totalScripts = 0;
    public static void printOverallStats() {
	System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
	System.out.println("Overall average script depth is "+(double)totalDepthAccum/totalScripts);
	System.out.println("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");        
    }

    /**
     * Uses this class's Tidy instance, not EnableBeep's; on an I/O error the JVM exits, so callers
     * never receive null.
     */
    public static Document parseAsHTML(File f)
    {
	try 
	{
            FileInputStream fin = new FileInputStream(f);
            Document doc = tidy.parseDOM(fin, null);
            fin.close();
            tidy.getErrout().flush();
	    return doc;
	}
	catch(IOException e)
	{
	    e.printStackTrace();
	    System.exit(-1);
	    return null;
	}
    }


}
