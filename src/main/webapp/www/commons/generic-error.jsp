<%-- The custom error page of AppFilter: the same view as error.jsp. --%>
<%@ include file="error.jsp" %>
