<%@ page contentType="text/html; charset=UTF-8" import="br.com.prisara.builder.extra.SqlManager" %>
<html>
<head>
<base href="<%= request.getContextPath() %>/">
<link rel="StyleSheet" href="builder.css" type="text/css">
</head>
<body>
<form method="post" action="extra/sqlmanager.jsp">
Diretório <input name="folder" size="50" value="<%= SqlManager.getFolder(request).replace("&", "&amp;").replace("\"", "&quot;") %>">
<button type="submit" name="do" value="export">Exportar SQLs</button>
<button type="submit" name="do" value="import">Importar SQLs</button>
</form>
<pre>
<%
   if ("export".equals(request.getParameter("do"))) SqlManager.doExport(application, pageContext);
   if ("import".equals(request.getParameter("do"))) SqlManager.doImport(application, pageContext);
%>
</pre>
</body>
</html>
