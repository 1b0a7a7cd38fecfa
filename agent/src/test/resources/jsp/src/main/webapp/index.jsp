<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<body>
<p>Two and two: <%= 2 + 2 %></p>
</body>
</html>
