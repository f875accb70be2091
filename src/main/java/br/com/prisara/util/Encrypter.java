package br.com.prisara.util;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Criptografia reversível (DES) de senhas. O texto cifrado é escrito em hexadecimal, que pode
 * ficar em texto XML e em atributos entre aspas.
 */
public class Encrypter
{
	private static final byte[] KEY = {'W', 'I', 'b', 'u', 'i', 'l', 'd', '3'};
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String text;

	public Encrypter(String text)
	{
		this.text = text == null ? "" : text;
	}

	/**
	 * @return o texto cifrado em hexadecimal, ou "" para um texto vazio
	 */
	public String encodeDES()
	{
		if (text.length() == 0)
		{
			return "";
		}
		try
		{
			// PKCS5 padding rounds up to 8-byte blocks, e.g. a 5-byte text gives 8 bytes (16 hex
			// characters) and an 8-byte text gives 16 (32 hex).
			return Crypto.hex(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(UTF8)));
		}
		catch (Exception e)
		{
			// Any failure returns "", the same result as an empty text.
			return "";
		}
	}

	/**
	 * @return o texto decifrado, ou "" quando o texto não é um cifrado válido
	 */
	public String decodeDES()
	{
		String hex = text.trim();
		// An odd length cannot be the hex of whole bytes.
		if (hex.length() == 0 || hex.length() % 2 != 0)
		{
			return "";
		}
		try
		{
			byte[] data = new byte[hex.length() / 2];
			for (int i = 0; i < data.length; i++)
			{
				// A non-hex pair throws NumberFormatException, which is caught below and returns
				// "".
				data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), UTF8);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	private static Cipher cipher(int mode) throws Exception
	{
		// A new Cipher is built per call because Cipher instances are not thread-safe.
		SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher;
	}
}
