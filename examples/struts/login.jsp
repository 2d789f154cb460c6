<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/struts-html.tld" prefix="html" %>
<%@ taglib uri="/WEB-INF/struts-bean.tld" prefix="bean" %>
<%@ taglib uri="/WEB-INF/struts-logic.tld" prefix="logic" %>
<html>
<body>
<h1><bean:message key="login.title"/></h1>
<html:form action="/login">
    <html:errors/>
    <html:text property="username"/><br>
    <html:password property="password"/>
    <html:submit/>
</html:form>
<logic:present name="user">
    Welcome, <bean:write name="user" property="name"/>!
</logic:present>
<logic:iterate id="item" name="items">
    <bean:write name="item"/>
</logic:iterate>
</body>
</html>
