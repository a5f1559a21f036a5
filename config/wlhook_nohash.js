// The whitelist hook for --nohash: a script runs only when its trimmed text is in
// JSSecurity.scriptHash. A script element with a src stands there by its src.
JSSecurity.hook = function(code, elt) {
    var text = elt.tagName.toLowerCase() == "script" && elt.getAttribute("src") || code;
    return JSSecurity.scriptHash[text.replace(/^[ \t\n\x0B\f\r]+|[ \t\n\x0B\f\r]+$/g, "")] === 1;
};
