<%@ page session="false" contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- it.object: the HttpException --%>
<!DOCTYPE html>
<html>
<%@ include file="header.jsp" %>
<div class="content">
<h2>Error: <c:out value="${it.object.errorCode}"/></h2>
<p class="message"><c:out value="${it.object.message}"/></p>
<c:if test="${not empty it.object.details}">
<ul class="details">
  <c:forEach var="detail" items="${it.object.details}"><li><c:out value="${detail}"/></li></c:forEach>
</ul>
</c:if>
</div>
</body>
</html>
