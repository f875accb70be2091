package br.com.prisara.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Funções de rede.
 */
public class NetFunction
{
	/**
	 * @return uma conexão (ainda não conectada) para a url
	 */
	public static URLConnection openConnection(String url) throws IOException
	{
		// This only creates the connection; nothing is sent until connect or a stream call. A
		// malformed url throws MalformedURLException, which is an IOException.
		return new URL(url).openConnection();
	}
}
