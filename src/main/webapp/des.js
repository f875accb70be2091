/*
 * DES (FIPS 46-3) em modo ECB com preenchimento PKCS#5.
 * des_encrypt(chave, texto) devolve o texto cifrado em hexadecimal;
 * des_decrypt(chave, hex) devolve o texto. Texto e chave em UTF-8; a chave
 * usa os 8 primeiros bytes (completada com zeros).
 */
var DES_IP = [58,50,42,34,26,18,10,2,60,52,44,36,28,20,12,4,62,54,46,38,30,22,14,6,64,56,48,40,32,24,16,8,
              57,49,41,33,25,17,9,1,59,51,43,35,27,19,11,3,61,53,45,37,29,21,13,5,63,55,47,39,31,23,15,7];
var DES_FP = [40,8,48,16,56,24,64,32,39,7,47,15,55,23,63,31,38,6,46,14,54,22,62,30,37,5,45,13,53,21,61,29,
              36,4,44,12,52,20,60,28,35,3,43,11,51,19,59,27,34,2,42,10,50,18,58,26,33,1,41,9,49,17,57,25];
var DES_E  = [32,1,2,3,4,5,4,5,6,7,8,9,8,9,10,11,12,13,12,13,14,15,16,17,16,17,18,19,20,21,20,21,22,23,24,25,
              24,25,26,27,28,29,28,29,30,31,32,1];
var DES_P  = [16,7,20,21,29,12,28,17,1,15,23,26,5,18,31,10,2,8,24,14,32,27,3,9,19,13,30,6,22,11,4,25];
var DES_PC1 = [57,49,41,33,25,17,9,1,58,50,42,34,26,18,10,2,59,51,43,35,27,19,11,3,60,52,44,36,
               63,55,47,39,31,23,15,7,62,54,46,38,30,22,14,6,61,53,45,37,29,21,13,5,28,20,12,4];
var DES_PC2 = [14,17,11,24,1,5,3,28,15,6,21,10,23,19,12,4,26,8,16,7,27,20,13,2,
               41,52,31,37,47,55,30,40,51,45,33,48,44,49,39,56,34,53,46,42,50,36,29,32];
var DES_SHIFTS = [1,1,2,2,2,2,2,2,1,2,2,2,2,2,2,1];
var DES_S = [
 [14,4,13,1,2,15,11,8,3,10,6,12,5,9,0,7, 0,15,7,4,14,2,13,1,10,6,12,11,9,5,3,8,
  4,1,14,8,13,6,2,11,15,12,9,7,3,10,5,0, 15,12,8,2,4,9,1,7,5,11,3,14,10,0,6,13],
 [15,1,8,14,6,11,3,4,9,7,2,13,12,0,5,10, 3,13,4,7,15,2,8,14,12,0,1,10,6,9,11,5,
  0,14,7,11,10,4,13,1,5,8,12,6,9,3,2,15, 13,8,10,1,3,15,4,2,11,6,7,12,0,5,14,9],
 [10,0,9,14,6,3,15,5,1,13,12,7,11,4,2,8, 13,7,0,9,3,4,6,10,2,8,5,14,12,11,15,1,
  13,6,4,9,8,15,3,0,11,1,2,12,5,10,14,7, 1,10,13,0,6,9,8,7,4,15,14,3,11,5,2,12],
 [7,13,14,3,0,6,9,10,1,2,8,5,11,12,4,15, 13,8,11,5,6,15,0,3,4,7,2,12,1,10,14,9,
  10,6,9,0,12,11,7,13,15,1,3,14,5,2,8,4, 3,15,0,6,10,1,13,8,9,4,5,11,12,7,2,14],
 [2,12,4,1,7,10,11,6,8,5,3,15,13,0,14,9, 14,11,2,12,4,7,13,1,5,0,15,10,3,9,8,6,
  4,2,1,11,10,13,7,8,15,9,12,5,6,3,0,14, 11,8,12,7,1,14,2,13,6,15,0,9,10,4,5,3],
 [12,1,10,15,9,2,6,8,0,13,3,4,14,7,5,11, 10,15,4,2,7,12,9,5,6,1,13,14,0,11,3,8,
  9,14,15,5,2,8,12,3,7,0,4,10,1,13,11,6, 4,3,2,12,9,5,15,10,11,14,1,7,6,0,8,13],
 [4,11,2,14,15,0,8,13,3,12,9,7,5,10,6,1, 13,0,11,7,4,9,1,10,14,3,5,12,2,15,8,6,
  1,4,11,13,12,3,7,14,10,15,6,8,0,5,9,2, 6,11,13,8,1,4,10,7,9,5,0,15,14,2,3,12],
 [13,2,8,4,6,15,11,1,10,9,3,14,5,0,12,7, 1,15,13,8,10,3,7,4,12,5,6,11,0,14,9,2,
  7,11,4,1,9,12,14,2,0,6,10,13,15,3,5,8, 2,1,14,7,4,10,8,13,15,12,9,0,3,5,6,11]];

function des_permute(bits, table)
{
   var out = [];
   for (var i = 0; i < table.length; i++) out[i] = bits[table[i] - 1];
   return out;
}

function des_bits(bytes, from)
{
   var bits = [];
   for (var i = 0; i < 64; i++) bits[i] = (bytes[from + (i >> 3)] >> (7 - (i & 7))) & 1;
   return bits;
}

/* As 16 subchaves (48 bits cada) de uma chave de 8 bytes. */
function des_keys(key)
{
   var cd = des_permute(des_bits(key, 0), DES_PC1);
   var c = cd.slice(0, 28), d = cd.slice(28);
   var keys = [];
   for (var r = 0; r < 16; r++) {
      for (var s = 0; s < DES_SHIFTS[r]; s++) {
         c.push(c.shift());
         d.push(d.shift());
      }
      keys[r] = des_permute(c.concat(d), DES_PC2);
   }
   return keys;
}

/* Cifra (decrypt false) ou decifra um bloco de 8 bytes a partir de bytes[from]. */
function des_block(keys, bytes, from, decrypt)
{
   var b = des_permute(des_bits(bytes, from), DES_IP);
   var l = b.slice(0, 32), r = b.slice(32);
   for (var n = 0; n < 16; n++) {
      var k = keys[decrypt ? 15 - n : n];
      var e = des_permute(r, DES_E);
      var f = [];
      for (var s = 0; s < 8; s++) {
         var x = [];
         for (var i = 0; i < 6; i++) x[i] = e[s * 6 + i] ^ k[s * 6 + i];
         var v = DES_S[s][(x[0] * 2 + x[5]) * 16 + x[1] * 8 + x[2] * 4 + x[3] * 2 + x[4]];
         for (i = 0; i < 4; i++) f.push((v >> (3 - i)) & 1);
      }
      f = des_permute(f, DES_P);
      var nr = [];
      for (i = 0; i < 32; i++) nr[i] = l[i] ^ f[i];
      l = r;
      r = nr;
   }
   var out = des_permute(r.concat(l), DES_FP);
   var res = [];
   for (i = 0; i < 8; i++) {
      var v2 = 0;
      for (var j = 0; j < 8; j++) v2 = (v2 << 1) | out[i * 8 + j];
      res[i] = v2;
   }
   return res;
}

function des_bytes(text)
{
   var s = unescape(encodeURIComponent(text));
   var b = [];
   for (var i = 0; i < s.length; i++) b[i] = s.charCodeAt(i);
   return b;
}

function des_key(key, size)
{
   var b = des_bytes(key).slice(0, size);
   while (b.length < size) b.push(0);
   return b;
}

/* Aplica, bloco a bloco, as funções de cifra: cada uma recebe e devolve um bloco de 8 bytes. */
function des_ecb(text, hex, steps)
{
   var data;
   if (hex) {
      data = [];
      for (var i = 0; i < text.length; i += 2) data.push(parseInt(text.substr(i, 2), 16));
   } else {
      data = des_bytes(text);
      var pad = 8 - (data.length % 8);
      for (i = 0; i < pad; i++) data.push(pad);
   }
   var out = [];
   for (i = 0; i + 8 <= data.length; i += 8) {
      var block = data.slice(i, i + 8);
      for (var s = 0; s < steps.length; s++) block = steps[s](block);
      out = out.concat(block);
   }
   if (hex) {
      out = out.slice(0, out.length - out[out.length - 1]);
      var str = "";
      for (i = 0; i < out.length; i++) str += String.fromCharCode(out[i]);
      return decodeURIComponent(escape(str));
   }
   var res = "";
   for (i = 0; i < out.length; i++) res += (out[i] < 16 ? "0" : "") + out[i].toString(16);
   return res;
}

function des_step(keys, decrypt)
{
   return function(block) { return des_block(keys, block, 0, decrypt); };
}

function des_encrypt(key, text)
{
   return des_ecb(text, false, [des_step(des_keys(des_key(key, 8)), false)]);
}

function des_decrypt(key, hex)
{
   return des_ecb(hex, true, [des_step(des_keys(des_key(key, 8)), true)]);
}
