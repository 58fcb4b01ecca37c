<%-- The breadcrumbs of the page: link to label, in order. --%>
<div class="breadcrumbs">
<c:forEach var="crumb" items="${it.breadcrumbs}" varStatus="status">
  <c:if test="${not status.first}"><c:out value="${constants.BREADCRUMBS_SEPARATOR}"/></c:if>
  <a href="<c:out value='${crumb.key}'/>"><c:out value="${crumb.value}"/></a>
</c:forEach>
</div>
