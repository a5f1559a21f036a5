// The whitelist hook for --jssha1, for a browser without JSSecurity.sha1: the same rule as
// wlhook.js, with the Base64 SHA-1 of the entry's UTF-8 bytes computed here.
JSSecurity.hook = (function() {
    function rol(x, n) {
        return (x << n) | (x >>> (32 - n));
    }

    function utf8(s) {
        var bytes = [];
        for (var i = 0; i < s.length; i++) {
            var c = s.charCodeAt(i);
            if ((c & 0xFC00) == 0xD800 && (s.charCodeAt(i + 1) & 0xFC00) == 0xDC00)
                c = 0x10000 + ((c - 0xD800) << 10) + (s.charCodeAt(++i) - 0xDC00);
            else if ((c & 0xF800) == 0xD800)
                c = 63; // a lone surrogate becomes '?', as in Java
            if (c < 0x80)
                bytes.push(c);
            else if (c < 0x800)
                bytes.push(0xC0 | c >> 6, 0x80 | c & 63);
            else if (c < 0x10000)
                bytes.push(0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63);
            else
                bytes.push(0xF0 | c >> 18, 0x80 | c >> 12 & 63, 0x80 | c >> 6 & 63, 0x80 | c & 63);
        }
        return bytes;
    }

    function sha1(s) {
        var m = utf8(s), bits = m.length * 8, h = [0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0], w = [];
        m.push(0x80);
        while (m.length % 64 != 56)
            m.push(0);
        var high = Math.floor(bits / 0x100000000);
        m.push(high >>> 24, high >>> 16 & 255, high >>> 8 & 255, high & 255,
               bits >>> 24 & 255, bits >>> 16 & 255, bits >>> 8 & 255, bits & 255);
        for (var off = 0; off < m.length; off += 64) {
            var a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
            for (var t = 0; t < 80; t++) {
                w[t] = t < 16 ? m[off + 4 * t] << 24 | m[off + 4 * t + 1] << 16 | m[off + 4 * t + 2] << 8 | m[off + 4 * t + 3]
                              : rol(w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16], 1);
                var f = t < 20 ? (b & c) | (~b & d) : t < 40 || t >= 60 ? b ^ c ^ d : (b & c) | (b & d) | (c & d);
                var k = t < 20 ? 0x5A827999 : t < 40 ? 0x6ED9EBA1 : t < 60 ? 0x8F1BBCDC : 0xCA62C1D6;
                var next = (rol(a, 5) + f + e + k + w[t]) | 0;
                e = d; d = c; c = rol(b, 30); b = a; a = next;
            }
            h = [(h[0] + a) | 0, (h[1] + b) | 0, (h[2] + c) | 0, (h[3] + d) | 0, (h[4] + e) | 0];
        }
        var digest = [];
        for (var i = 0; i < 5; i++)
            digest.push(h[i] >>> 24, h[i] >>> 16 & 255, h[i] >>> 8 & 255, h[i] & 255);
        var chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", out = "";
        for (var j = 0; j < 20; j += 3) {
            var n = digest[j] << 16 | digest[j + 1] << 8 | (j + 2 < 20 ? digest[j + 2] : 0);
            out += chars.charAt(n >> 18 & 63) + chars.charAt(n >> 12 & 63) + chars.charAt(n >> 6 & 63)
                 + (j + 2 < 20 ? chars.charAt(n & 63) : "=");
        }
        return out;
    }

    return function(code, elt) {
        var text = code;
        if (elt.tagName.toLowerCase() == "script")
            text = elt.getAttribute("src") || code.replace(/^[ \t\n\x0B\f\r]+|[ \t\n\x0B\f\r]+$/g, "");
        return JSSecurity.scriptHash[sha1(text)] === 1;
    };
})();
