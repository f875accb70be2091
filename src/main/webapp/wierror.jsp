<%@ page isErrorPage="true" contentType="text/html; charset=ISO-8859-1"%><html>
<head>
<link rel="StyleSheet" href="builder.css" type="text/css">
</head>
<body>
<%= exception.getMessage() %>
</body>
</html>
