<%@ page session="false" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- it.object: [redirect, message, user name] --%>
<!DOCTYPE html>
<html>
<%@ include file="header.jsp" %>
<div class="content">
<h2><c:out value="${constants.APPLICATION_LOGIN_LABEL}"/></h2>
<c:if test="${not empty it.object[1]}"><p class="message"><c:out value="${it.object[1]}"/></p></c:if>
<form method="post" action="${ctx}/login">
  <input type="hidden" name="redirect" value="<c:out value='${it.object[0]}'/>"/>
  <p><label>Username <input type="text" name="username" value="<c:out value='${it.object[2]}'/>"/></label></p>
  <p><label>Password <input type="password" name="password"/></label></p>
  <p><input type="submit" value="<c:out value='${constants.APPLICATION_LOGIN_LABEL}'/>"/></p>
</form>
</div>
</body>
</html>
