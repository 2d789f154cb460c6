/*
 * Tests a recipe that rewrites html, bean and logic tags in a JSP to s-prefixed tags, renaming
 * attributes such as property to name and turning logic conditions into s:if test expressions. The
 * taglib directive itself is not changed. Each case parses a string as page.jsp, runs the recipe
 * once, compares the printed output, and then runs it again on that output.
 */
package org.dorlerio.java.struts.migrate2;

import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Result;
import org.dorlerio.xml.XmlParser;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MigrateJspTagsTest {

    @Test
    void migratesStrutsPage() {
        // One tag of each family: bean:message becomes s:text with key renamed to name,
        // html:errors becomes two tags, logic:present becomes a null check, and bean:write joins
        // name and property into user.name.
        rewrites("""
                <%@ taglib uri="/struts-tags" prefix="s" %>
                <html>
                <body>
                <h1><bean:message key="login.title"/></h1>
                <html:form action="/login">
                    <html:errors/>
                    <html:text property="username"/><br>
                    <html:submit/>
                </html:form>
                <logic:present name="user">
                    Welcome, <bean:write name="user" property="name"/>!
                </logic:present>
                </body>
                </html>
                """, """
                <%@ taglib uri="/struts-tags" prefix="s" %>
                <html>
                <body>
                <h1><s:text name="login.title"/></h1>
                <s:form action="/login">
                    <s:actionerror/><s:fielderror/>
                    <s:textfield name="username"/><br>
                    <s:submit/>
                </s:form>
                <s:if test="user != null">
                    Welcome, <s:property value="user.name"/>!
                </s:if>
                </body>
                </html>
                """);
    }

    @Test
    void htmlTags() {
        // Each form control maps to the s tag of the same role with property renamed to name;
        // html:link becomes s:a and html:messages becomes s:actionmessage, while method, rows,
        // page and id pass through unchanged.
        rewrites("""
                <html:form action="/edit" method="post">
                  <html:hidden property="id"/><html:password property="pw"/><html:checkbox property="ok"/>
                  <html:radio property="r" value="1"/><html:textarea property="notes" rows="3"></html:textarea>
                  <html:select property="color"><html:option value="red">Red</html:option></html:select>
                  <html:link page="/home">Home</html:link><html:messages id="m"/><html:reset/><html:submit/>
                </html:form>
                """, """
                <s:form action="/edit" method="post">
                  <s:hidden name="id"/><s:password name="pw"/><s:checkbox name="ok"/>
                  <s:radio name="r" value="1"/><s:textarea name="notes" rows="3"></s:textarea>
                  <s:select name="color"><s:option value="red">Red</s:option></s:select>
                  <s:a page="/home">Home</s:a><s:actionmessage id="m"/><s:reset/><s:submit/>
                </s:form>
                """);
    }

    @Test
    void beanTags() {
        // bean:write joins name and property with a dot, user and email giving user.email; either
        // one alone is used as is, and with neither no value attribute is written. Scope and
        // filter stay, placed after value.
        rewrites("""
                <p>
                  <bean:message key="title" bundle="app"/>
                  <bean:write name="user"/>
                  <bean:write property="email" filter="false"/>
                  <bean:write name="user" scope="session" property="email"/>
                  <bean:write scope="request"/>
                </p>
                """, """
                <p>
                  <s:text name="title" bundle="app"/>
                  <s:property value="user"/>
                  <s:property value="email" filter="false"/>
                  <s:property value="user.email" scope="session"/>
                  <s:property scope="request"/>
                </p>
                """);
    }

    @Test
    void logicTags() {
        // notPresent becomes a null test, empty and notEmpty become a null-or-isEmpty test and its
        // negation, and iterate maps name to value and id to var, moving type after them.
        rewrites("""
                <div>
                  <logic:notPresent name="user" scope="session">guest</logic:notPresent>
                  <logic:empty name="items">none</logic:empty>
                  <logic:notEmpty name="items">
                    <logic:iterate type="Item" id="item" name="items"><bean:write name="item"/></logic:iterate>
                  </logic:notEmpty>
                </div>
                """, """
                <div>
                  <s:if test="user == null">guest</s:if>
                  <s:if test="items == null || items.isEmpty()">none</s:if>
                  <s:if test="items != null && !items.isEmpty()">
                    <s:iterator value="items" var="item" type="Item"><s:property value="item"/></s:iterator>
                  </s:if>
                </div>
                """);
    }

    @Test
    void logicComparisonQuotesTheValue() {
        // The compared value is put in single quotes whichever quotes the source used, so 0 is
        // compared as the quoted literal '0'.
        rewrites("""
                <div>
                  <logic:equal name="role" property="name" value='admin'>admin</logic:equal>
                  <logic:notEqual name="count" value="0">some</logic:notEqual>
                </div>
                """, """
                <div>
                  <s:if test="role == 'admin'">admin</s:if>
                  <s:if test="count != '0'">some</s:if>
                </div>
                """);
    }

    @Test
    void htmlErrorsExpandsOnlyInsideATag() {
        // A top-level html:errors is kept, while one nested inside another tag is replaced by the
        // two error tags, losing its attributes and body.
        rewrites("""
                <html:errors/>
                <div>
                  <html:errors property="name">body</html:errors>
                </div>
                """, """
                <html:errors/>
                <div>
                  <s:actionerror/><s:fielderror/>
                </div>
                """);
    }

    private static void rewrites(String before, String after) {
        List<Result> changes = changes(before);
        // A single input file means a single result.
        assertEquals(1, changes.size());
        assertEquals(after, changes.get(0).getAfter().printAll());
        // Running on the expected text checks that already-migrated tags are left as they are.
        assertTrue(changes(after).isEmpty(), "a second run changes nothing");
    }

    private static List<Result> changes(String jsp) {
        // Each call parses a fresh source with a fresh in-memory context.
        return new MigrateJspTags()
                .run(List.of(new XmlParser().parse(Path.of("src/main/webapp/page.jsp"), jsp)), new InMemoryExecutionContext())
                .getChanges();
    }
}
