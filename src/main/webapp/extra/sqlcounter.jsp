<%@ page contentType="text/html; charset=UTF-8" import="br.com.prisara.builder.extra.SqlCounter" %>
<html>
<head>
<base href="<%= request.getContextPath() %>/">
<link rel="StyleSheet" href="builder.css" type="text/css">
</head>
<body>
<% SqlCounter.execute(application, pageContext); %>
</body>
</html>
