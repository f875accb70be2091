<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<html>
<head><title>Threads</title></head>
<body>
<b>Threads da JVM</b>
<table border="1" cellspacing="0" cellpadding="2">
<tr><th>Nome</th><th>Estado</th><th>Grupo</th></tr>
<%
   Map all = Thread.getAllStackTraces();
   for (Iterator it = all.keySet().iterator(); it.hasNext();)
   {
      Thread t = (Thread) it.next();
      String name = t.getName().replace("&", "&amp;").replace("<", "&lt;");
      String group = (t.getThreadGroup() == null ? "" : t.getThreadGroup().getName());
%>
<tr><td><%= name %></td><td><%= t.getState() %></td><td><%= group %></td></tr>
<%
   }
%>
</table>
</body>
</html>
