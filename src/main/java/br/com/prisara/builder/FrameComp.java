/*
 * Renders, for a logged-in builder user, a small framed form for picking a web-service method. A
 * combo is filled with the methods a WsdlDecoder reads from the given WSDL URL, and a text box
 * holding the chosen name is laid over it. Inline scripts copy every choice into the method field
 * of the parent page's first form, so the frame depends on being inside that page.
 */
package br.com.prisara.builder;

import br.com.prisara.builder.component.ProjectBuilder;
import br.com.prisara.component.Host;
import br.com.prisara.devel.DevelFunction;
import br.com.prisara.devel.DevelParams;
import br.com.prisara.util.StringAHtml;
import br.com.prisara.util.WIMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Cria um frame para gravar o nome do método
 */
public class FrameComp extends HttpServlet
{
   private static final long serialVersionUID = 1L;

   public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
   {
      DevelFunction.setHeaders(resp);
      PrintWriter out = resp.getWriter();
      WIMap context = new WIMap();
      // Set before validation, which receives this map.
      context.put("bld-logClass", "Frame");
      if (!Login.validate(context,req,out,getServletContext()))
      {
         return;
      }
      String type = context.get("type");
      // Only type "wsmethod" produces a body; any other type leaves the response empty after the
      // headers.
      if (type.equalsIgnoreCase("wsmethod"))
      {
         wsmethod(context,out);
      }
   }

   /**
    * The meta tags ask the browser not to cache the frame, so the method list is rebuilt on each
    * load.
    */
   private void head(PrintWriter out)
   {
      out.println("<html><head>");
      out.println("<meta http-equiv='pragma' content='no-cache'/>");
      out.println("<meta http-equiv='cache-control' content='must-revalidate, no-store'/>");
      out.println("<meta http-equiv='expires' content='0'/>");
      out.println("</head>");
   }

   private void wsmethod(WIMap context, PrintWriter out)
   {
      head(out);
      out.println("<body style='margin:0px' onLoad=\"setTimeout('init()',200)\">");
      out.println("<form name='myform'>");
      out.println("<select name='methodCombo' onChange='selCombo(this);' style='width:100%'>");

      ProjectBuilder prj = (ProjectBuilder)DevelParams.getProject();
      String method = context.get("method");
      Host host     = prj.getHosts().getHost(context.get("hostid"));
      // The WSDL at urlwsdl is decoded only when hostid names a host of the current project.
      // Otherwise the combo has no options, but the text box still shows the current method.
      if (host!=null)
      {
         WsdlDecoder dec = new WsdlDecoder();
         dec.execute(context.get("urlwsdl"),false);
         Vector methods = dec.getMethods();
         for (int i=0;i<methods.size();i++)
         {
            String me  = (String)methods.get(i);
            String sel = "";
            // The option that matches the current method, ignoring case, is preselected.
            if (method.equalsIgnoreCase(me)) sel = "selected";
            out.println("<option value='"+me+"'"+sel+">"+me+"</option>");
         }
      }
      out.println("</select><br/>");
      // Positioned absolutely at the top, the text box covers the combo, so typing and picking
      // edit the same value.
      out.println("<input type='text' name='methodText' value='"+StringAHtml.textToHtml(method,false,false)+"' onChange='selMethod(this);'"+
                  "style='width:100%;position:absolute;top:0px'>");
      out.println("</form><script>");

      out.println("function init() {");
      // init runs 200 ms after load. It narrows the text box by 18 px under document.all or Chrome
      // and by 20 px otherwise, uncovering the right edge of the combo, then pushes the initial
      // value to the parent form.
      out.println("var is_chrome = /chrome/.test(navigator.userAgent.toLowerCase());");
      out.println(" var size=20;");
      out.println(" if (document.all || is_chrome) size=18;");
      out.println(" myform.methodText.style.width = (myform.methodText.offsetWidth - size) + 'px';");
      out.println(" selMethod(myform.methodText)");
      out.println("}");

      out.println("function selMethod(sel) {");
      out.println(" parent.document.forms[0].method.value=sel.value;");
      out.println("}");

      // Picking an option copies its value into the text box and then to the parent, so both input
      // routes end in selMethod.
      out.println("function selCombo(sel) {");
      out.println(" var metodo='';");
      out.println(" if (sel.selectedIndex>-1) {");
      out.println("   metodo = sel.options[sel.selectedIndex].value;");
      out.println(" }");
      out.println(" myform.methodText.value=metodo;");
      out.println(" selMethod(myform.methodText);");
      out.println("}");

      out.println("</script></body></html>");
   }
}
