/*
 * Shared base for admin-only pages: a static helper reads the current project name from the
 * session, checkLogin gates a page on a valid login plus master rights, and i18n translates
 * messages through the context's I18N object.
 */
package br.com.prisara.builder.extra;

import br.com.prisara.builder.Login;
import br.com.prisara.devel.AccessDef;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.util.I18N;
import br.com.prisara.util.WIMap;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class AbstractExtra {
	public static String getProjectName(HttpSession session){
		Map map=(Map)session.getAttribute("webintegrator");
		String projectName="";
		if(map!=null){
			projectName=(String)map.get("bld-prj");
		}
		return projectName;
	}
	/**
	 * Identifica loggin (e direitos) do usuário.
	 */
	protected boolean checkLogin(WIMap context, ServletContext sc, HttpServletRequest request, PrintWriter pw) {
		boolean ok=Login.validate(context,request,pw,sc);
		if(ok){
			String user=context.get("user");
			AccessDef acd=(new AccessDef()).read();
			// A missing access definition counts as no rights; the user gets an alert and the top
			// window is sent to the login page, so callers print nothing further when this returns
			// false.
			if(acd==null||!acd.isMaster(user)){
				DevelFunction.alert(pw,i18n(context,"Usuário sem permissão!"));
				pw.println("<script>top.window.location=\"/wi3/Login\"</script>");
				ok=false;
			}
		}
		return ok;
	}
	protected String i18n(WIMap context, String text){
		I18N i18n=(I18N)context.getObj("wi.i18n");
		// Without a translator in the context the original text comes back unchanged.
		if(i18n==null){
			return text;
		}else{
			return i18n.get(text);
		}
	}
}
