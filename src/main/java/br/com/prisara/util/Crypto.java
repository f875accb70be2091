package br.com.prisara.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Funções de resumo criptográfico.
 */
public class Crypto
{
	/**
	 * @return o MD5 de text (bytes UTF-8) em 32 caracteres hexadecimais minúsculos
	 */
	public static String encodeMD5(String text)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// null is hashed as the empty string.
			return hex(md.digest((text == null ? "" : text).getBytes(Charset.forName("UTF-8"))));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide MD5, so this path is not expected.
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * @return os bytes em hexadecimal minúsculo, dois caracteres por byte
	 */
	static String hex(byte[] data)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++)
		{
			// The & 0xff mask keeps negative bytes in 0..255, e.g. -1 gives "ff", not "ffffffff".
			String hex = Integer.toHexString(data[i] & 0xff);
			if (hex.length() == 1)
			{
				// A single-digit value is padded, e.g. 10 gives "0a", so the output is always two
				// characters per byte.
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
}
