/*
 * Triplo DES (EDE) em modo ECB com preenchimento PKCS#5; usa as funções de des.js.
 * des3_encrypt(chave, texto) devolve o texto cifrado em hexadecimal;
 * des3_decrypt(chave, hex) devolve o texto. A chave usa os 24 primeiros bytes
 * em UTF-8 (completada com zeros): três chaves DES de 8 bytes.
 */
function des3_keys(key)
{
   var k = des_key(key, 24);
   return [des_keys(k.slice(0, 8)), des_keys(k.slice(8, 16)), des_keys(k.slice(16, 24))];
}

function des3_encrypt(key, text)
{
   var k = des3_keys(key);
   return des_ecb(text, false, [des_step(k[0], false), des_step(k[1], true), des_step(k[2], false)]);
}

function des3_decrypt(key, hex)
{
   var k = des3_keys(key);
   return des_ecb(hex, true, [des_step(k[2], true), des_step(k[1], false), des_step(k[0], true)]);
}
