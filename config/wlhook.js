// The whitelist hook: a script runs only when the Base64 SHA-1 of its entry is in
// JSSecurity.scriptHash. The entry is the src of a script element that has one, the trimmed text
// of another script element, or an event handler's value as it stands.
JSSecurity.hook = function(code, elt) {
    var text = code;
    if (elt.tagName.toLowerCase() == "script")
        text = elt.getAttribute("src") || code.replace(/^[ \t\n\x0B\f\r]+|[ \t\n\x0B\f\r]+$/g, "");
    return JSSecurity.scriptHash[JSSecurity.sha1(text)] === 1;
};
