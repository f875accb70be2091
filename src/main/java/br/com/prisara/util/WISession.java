/*
 * Keeps the builder's session attributes in one Map stored under a single HttpSession attribute.
 * Reads and removals use getSession(false), so they never create a session. Only setAttribute
 * calls makeSession, to create the session and the map when they are missing.
 */
package br.com.prisara.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Visão da sessão do usuário no builder. Os atributos ficam num Map guardado no atributo
 * "webintegrator" da HttpSession, com os nomes exatamente como foram escritos.
 */
public class WISession
{
	private static final String SESSION_KEY = "webintegrator";

	private final HttpServletRequest request;

	public WISession(HttpServletRequest req)
	{
		request = req;
	}

	public boolean isValid()
	{
		return getMap() != null;
	}

	public void makeSession()
	{
		if (request == null)
		{
			return;
		}
		HttpSession session = request.getSession(true);
		synchronized (session)
		{
			// Anything under the key that is not a Map is replaced; an existing map is kept.
			if (!(session.getAttribute(SESSION_KEY) instanceof Map))
			{
				session.setAttribute(SESSION_KEY, new ConcurrentHashMap());
			}
		}
	}

	public Object getAttribute(String name)
	{
		Map map = getMap();
		if (map == null || name == null)
		{
			return null;
		}
		return map.get(name);
	}

	public void setAttribute(String name, Object value)
	{
		if (name == null)
		{
			return;
		}
		// A null value is turned into a removal before put, because ConcurrentHashMap rejects null
		// keys and values.
		if (value == null)
		{
			removeAttribute(name);
			return;
		}
		Map map = getMap();
		if (map == null)
		{
			makeSession();
			map = getMap();
			if (map == null)
			{
				return;
			}
		}
		map.put(name, value);
	}

	public void removeAttribute(String name)
	{
		Map map = getMap();
		if (map != null && name != null)
		{
			map.remove(name);
		}
	}

	public HttpSession getHttpSession()
	{
		if (request == null)
		{
			return null;
		}
		return request.getSession(false);
	}

	private Map getMap()
	{
		HttpSession session = getHttpSession();
		if (session == null)
		{
			return null;
		}
		try
		{
			Object map = session.getAttribute(SESSION_KEY);
			return map instanceof Map ? (Map) map : null;
		}
		catch (IllegalStateException e)
		{
			return null;
		}
	}
}
