<%-- Page head and header bar, included by every page. --%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<jsp:useBean id="constants" class="com.esri.commons.web.rest.JspConstants" scope="application"/>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<head>
<meta charset="UTF-8">
<title><c:out value="${it.resources.titlebar}"/></title>
<link rel="stylesheet" type="text/css" href="${ctx}${it.resources.cssFile}"/>
</head>
<body>
<div class="header">
  <span class="headerLeft"><c:out value="${it.resources.headerLeft}"/></span>
  <span class="headerRight">
    <c:if test="${not empty it.resources.headerRight}">
      <c:out value="${constants.APPLICATION_LOGGEDIN_LABEL}"/> <span class="user"><c:out value="${it.resources.headerRight}"/></span>
    </c:if>
    <c:if test="${it.resources.security eq 'ENABLED'}">
      <c:choose>
        <c:when test="${not empty it.resources.headerRight}"><a href="${ctx}/logout"><c:out value="${constants.APPLICATION_LOGOUT_LABEL}"/></a></c:when>
        <c:otherwise><a href="${ctx}/login"><c:out value="${constants.APPLICATION_LOGIN_LABEL}"/></a></c:otherwise>
      </c:choose>
    </c:if>
  </span>
</div>
<%@ include file="breadcrumbs.jsp" %>
