<%@ page contentType="text/plain; charset=UTF-8" import="java.io.File" %>
<%
   // Compila os relatórios (WEB-INF/definitions/reports/*.jrxml) alterados desde ?since=<ms>,
   // com o JasperReports da aplicação, quando ele está no class path.
   long since = 0;
   try { since = Long.parseLong(request.getParameter("since")); } catch (Exception e) { }
   File[] files = new File(application.getRealPath("/WEB-INF/definitions/reports")).listFiles();
   if (files == null) files = new File[0];
   Class compiler = null;
   try { compiler = Class.forName("net.sf.jasperreports.engine.JasperCompileManager"); } catch (Throwable e) { }
   for (int i = 0; i < files.length; i++)
   {
      String name = files[i].getName();
      if (!name.endsWith(".jrxml") || files[i].lastModified() < since) continue;
      String dest = files[i].getPath().substring(0, files[i].getPath().length() - 6) + ".jasper";
      String status = "OK";
      try
      {
         if (compiler == null) status = "JasperReports ausente";
         else compiler.getMethod("compileReportToFile", new Class[] {String.class, String.class})
                      .invoke(null, new Object[] {files[i].getPath(), dest});
      }
      catch (Throwable e)
      {
         status = String.valueOf(e.getCause() == null ? e : e.getCause());
      }
      out.println(name + ": " + status);
   }
%>
