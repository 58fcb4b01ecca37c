<%@ page session="false" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- it.object: the result map (token, expires), an error, or nothing --%>
<!DOCTYPE html>
<html>
<%@ include file="header.jsp" %>
<div class="content">
<h2><c:out value="${constants.GENERATE_TOKEN_LABEL}"/></h2>
<c:choose>
  <c:when test="${empty it.object}"></c:when>
  <c:when test="${not empty it.object.message}"><p class="message"><c:out value="${it.object.message}"/></p></c:when>
  <c:otherwise>
    <p>Token: <span class="token"><c:out value="${it.object.token}"/></span></p>
    <jsp:useBean id="expires" class="java.util.Date"/>
    <jsp:setProperty name="expires" property="time" value="${it.object.expires}"/>
    <p>Expires: <span class="expires"><c:out value="${expires}"/></span> (<c:out value="${it.object.expires}"/>)</p>
  </c:otherwise>
</c:choose>
<form method="post" action="${ctx}/generateToken">
  <p><label>Username <input type="text" name="username"/></label></p>
  <p><label>Password <input type="password" name="password"/></label></p>
  <p><label>Client
    <select name="client">
      <option value="referer">Webapp URL (referer)</option>
      <option value="ip">IP address (ip)</option>
      <option value="requestip">IP address of this request (requestip)</option>
    </select></label></p>
  <p><label>IP <input type="text" name="ip"/></label></p>
  <p><label>Webapp URL <input type="text" name="referer"/></label></p>
  <p><label>Expiration (minutes) <input type="text" name="expiration" value="60"/></label></p>
  <p><input type="submit" value="<c:out value='${constants.GENERATE_TOKEN_LABEL}'/>"/></p>
</form>
</div>
</body>
</html>
