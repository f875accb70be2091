/*
 * MD5 (RFC 1321) de um texto, codificado em UTF-8 antes do resumo.
 * hex_md5(texto) devolve os 32 caracteres hexadecimais minúsculos,
 * o mesmo valor do EncodeMD5 do servidor.
 */
function md5_utf8(s)
{
   return unescape(encodeURIComponent(s));
}

function md5_add(x, y)
{
   var l = (x & 0xffff) + (y & 0xffff);
   return (((x >> 16) + (y >> 16) + (l >> 16)) << 16) | (l & 0xffff);
}

function md5_rol(x, n)
{
   return (x << n) | (x >>> (32 - n));
}

function md5_words(s)
{
   var n = s.length;
   var w = [];
   var i;
   for (i = 0; i < ((((n + 8) >> 6) + 1) << 4); i++) w[i] = 0;
   for (i = 0; i < n; i++) w[i >> 2] |= (s.charCodeAt(i) & 0xff) << ((i % 4) * 8);
   w[n >> 2] |= 0x80 << ((n % 4) * 8);
   w[w.length - 2] = n * 8;
   return w;
}

function hex_md5(text)
{
   var r = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21];
   var k = [];
   var i, j;
   for (i = 0; i < 64; i++) k[i] = Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296) | 0;
   var w = md5_words(md5_utf8(text));
   var h = [0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476];
   for (j = 0; j < w.length; j += 16) {
      var a = h[0], b = h[1], c = h[2], d = h[3];
      for (i = 0; i < 64; i++) {
         var f, g;
         if (i < 16)      { f = (b & c) | (~b & d); g = i; }
         else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
         else if (i < 48) { f = b ^ c ^ d;          g = (3 * i + 5) % 16; }
         else             { f = c ^ (b | ~d);       g = (7 * i) % 16; }
         var t = d;
         d = c;
         c = b;
         b = md5_add(b, md5_rol(md5_add(md5_add(a, f), md5_add(k[i], w[j + g])), r[(i >> 4) * 4 + (i % 4)]));
         a = t;
      }
      h[0] = md5_add(h[0], a);
      h[1] = md5_add(h[1], b);
      h[2] = md5_add(h[2], c);
      h[3] = md5_add(h[3], d);
   }
   var hex = "0123456789abcdef";
   var out = "";
   for (i = 0; i < 16; i++) {
      var v = (h[i >> 2] >> ((i % 4) * 8)) & 0xff;
      out += hex.charAt(v >> 4) + hex.charAt(v & 15);
   }
   return out;
}
