// The sandbox hook: a script or event handler is blocked when its element or one of its ancestors
// has the class sandbox, and runs otherwise.
JSSecurity.hook = function(code, elt) {
    for (var n = elt; n && n.getAttribute; n = n.parentNode)
        if (/(^|\s)sandbox(\s|$)/.test(n.getAttribute("class") || ""))
            return false;
    return true;
};
