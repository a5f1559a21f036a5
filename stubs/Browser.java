/*
 * A stand-in for a browser that enforces a page's JSSecurity hook. No browser runs here: this one
 * parses a page with JTidy and runs its inline scripts with Rhino, and it asks JSSecurity.hook
 * about every script and event handler first, printing "run" or "blocked" for each.
 */
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.tidy.Tidy;

public class Browser
{
    private static Context cx;
    private static Scriptable scope;
    private static Scriptable security;
    private static MessageDigest md;

    /**
     * The Base64 of the SHA-1 of the UTF-8 bytes of the text.
     */
    private static String sha1(String text)
    {
        return Base64.getEncoder().encodeToString(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Asks the page's hook, if it has set one by now, and prints the answer with the first line of
     * what is shown.
     */
    private static boolean ask(String code, Element e, String shown)
    {
        Object hook = security.get("hook", security);
        boolean run = !(hook instanceof Function) || Context.toBoolean(
            ((Function) hook).call(cx, scope, security, new Object[] { code, Context.javaToJS(e, scope) }));
        System.out.println((run ? "run " : "blocked ") + shown.trim().split("\n")[0]);
        return run;
    }

    public static void main(String[] args) throws Exception
    {
        Tidy tidy = new Tidy();
        tidy.setQuiet(true);
        tidy.setShowWarnings(false);
        Document doc = tidy.parseDOM(new FileInputStream(args[0]), null);
        md = MessageDigest.getInstance("SHA-1");

        cx = Context.enter();
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        scope = cx.initStandardObjects();
        security = cx.newObject(scope);
        security.put("sha1", security, new LambdaFunction(scope, "sha1", 1,
            (c, s, self, a) -> sha1(Context.toString(a[0]))));
        scope.put("JSSecurity", scope, security);

        NodeList elements = doc.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            Element e = (Element) elements.item(i);
            try {
                if (e.getTagName().equalsIgnoreCase("script")) {
                    String src = e.getAttribute("src");
                    String text = (!src.isEmpty() || e.getFirstChild() == null) ? "" : e.getFirstChild().getNodeValue();
                    // Unlike a real browser, this stub never loads or runs a script that has a
                    // src, and it only asks about event handlers without ever firing them.
                    if (ask(text, e, src.isEmpty() ? text : src) && src.isEmpty())
                        cx.evaluateString(scope, text, args[0], 1, null);
                }
                NamedNodeMap attrs = e.getAttributes();
                for (int j = 0; j < attrs.getLength(); j++) {
                    Node a = attrs.item(j);
                    if (a.getNodeName().startsWith("on"))
                        ask(a.getNodeValue(), e, a.getNodeValue());
                }
            }
            catch (RhinoException ex) {
                System.out.println("error " + ex.getMessage());
            }
        }
    }
}
