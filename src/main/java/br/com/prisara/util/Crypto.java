package br.com.prisara.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Funcoes de resumo criptografico.
 */
public class Crypto
{
	/**
	 * @return o MD5 de text (bytes UTF-8) em 32 caracteres hexadecimais minusculos
	 */
	public static String encodeMD5(String text)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((text == null ? "" : text).getBytes(Charset.forName("UTF-8")));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
			{
				String hex = Integer.toHexString(digest[i] & 0xff);
				if (hex.length() == 1)
				{
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
}
