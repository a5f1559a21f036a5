/*
 * Turns the scripts found by ScriptLocator into whitelist entries: a script element contributes
 * its src value or its trimmed inline text, and any other element contributes each non-empty event
 * handler value. An entry is either the Base64 text of a SHA-1 digest of the script's UTF-8 bytes
 * or, with the nohash flag, the script escaped for a double-quoted JavaScript string. One
 * MessageDigest is created in the static initializer and reset before each use.
 */
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import net.iharder.Base64;

public class Whitelist
{

    /**********************************************************************************************************
     **********************************************************************************************************
                                      Generate whitelist from the DOM tree
     **********************************************************************************************************
     **********************************************************************************************************/


    private static MessageDigest sha1 = null;
    /**
     * Runs from the static initializer, so a JVM without a SHA1 digest ends the program when this
     * class is first loaded.
     */
    private static void initSHA1() 
    {
        try {
            sha1 = MessageDigest.getInstance("SHA1");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
    }

    static { 
        initSHA1(); 
    }

    private static String hashString(String input) 
    {
        // Clears any leftover state in the shared digest so each hash covers only this input.
        sha1.reset();
        try
        {
            // The digest bytes are Base64 encoded so the entry can be written as a plain string
            // key in the hook script.
            String digest = Base64.encodeBytes(sha1.digest(input.getBytes("UTF-8")));
            if (EnableBeep.verbose) 
                System.out.println("Hashing <"+input+">"+"  "+digest);
            return digest;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.exit(-1);
        }

        return null;
    }

    /**
     * Trims leading and trailing whitespace first, then escapes double quotes, newlines and
     * backslashes so the text can sit inside the double-quoted key EnableBeep writes; for example
     * say "hi" becomes say \"hi\".
     */
    private static String escapeString(String orig)
    {
        orig = orig.replaceAll("^\\s*", "").replaceAll("\\s*$", "");
        StringBuffer res = new StringBuffer();

        for(int i = 0; i < orig.length(); i++)
        {
            switch(orig.charAt(i))
            {
                case '\"':
                    res.append("\\\"");
                    break;
                case '\'':
                    res.append("\'");
                    break;
                case '\n':
                    res.append("\\n");
                    break;
                case '\\':
                    res.append("\\\\");
                    break;
                default:
                    res.append(orig.charAt(i));
            }
        }
        
        return res.toString();
    }

    /**
     * Appends to the caller's list. A script element with a src is identified by that src value
     * alone, while inline text is trimmed before hashing and handler values are hashed as written.
     */
    private static void hashElement(Element e, List<String> whitelist)
    {
        // if this element is a script itself
        if (e.getTagName().toLowerCase().equals("script"))
        {
	    String script = "";
	    if (!e.getAttribute("src").equals(""))
		script = e.getAttribute("src");
	    else if (e.getFirstChild() != null) 
                script = e.getFirstChild().getNodeValue().replaceAll("^\\s*", "").replaceAll("\\s*$", "");
	    else script = "";
	    
            if (EnableBeep.nohash) 
    	        whitelist.add(escapeString(script));
            else    
                whitelist.add(hashString(script));
        }
        else // or this element has attached event handler scripts
        {
            Iterator<String> attachedScriptIt = ScriptLocator.getScriptsInElement(e).iterator();
            while(attachedScriptIt.hasNext())
            {
                if (EnableBeep.nohash) 
                    whitelist.add(escapeString(attachedScriptIt.next()));
                else
                    whitelist.add(hashString(attachedScriptIt.next()));
            }
        }
    }

    /**
     * Entries come out in page order, one or more per element, and duplicates are kept.
     */
    public static List<String> genWhitelist(Document doc) 
    {
	List<Element> scripts = ScriptLocator.getAllScripts(doc);
	List<String> whitelist = new ArrayList<String>();

	if (EnableBeep.verbose)
            System.out.println("Found " + scripts.size() + " elements with scripts");

	Iterator<Element> iter = scripts.iterator();
	while(iter.hasNext())
	{
            hashElement(iter.next(), whitelist);
	}

        return whitelist;
    }
}
