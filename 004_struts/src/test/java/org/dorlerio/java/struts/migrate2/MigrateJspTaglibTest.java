/*
 * Tests a recipe that replaces the html, bean and logic Struts taglib directives of a JSP with one
 * directive for /struts-tags under prefix s, leaving other directives and all tags alone. Each
 * case parses a string as page.jsp, runs the recipe once, compares the printed output, and then
 * runs it again on that output.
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

class MigrateJspTaglibTest {

    @Test
    void migratesStrutsTaglibs() {
        // The three directives collapse into one, placed where the first stood; the logic
        // directive lists prefix before uri and still matches, and html:form is untouched by this
        // recipe.
        rewrites("""
                <%@ page contentType="text/html" %>
                <%-- tag libraries --%>
                <%@ taglib uri="/WEB-INF/struts-html.tld" prefix="html" %>
                <%@ taglib uri="/WEB-INF/struts-bean.tld" prefix="bean" %>
                <%@ taglib prefix="logic" uri="/WEB-INF/struts-logic.tld" %>
                <html:form action="/save"/>
                """, """
                <%@ page contentType="text/html" %>
                <%-- tag libraries --%>
                <%@ taglib uri="/struts-tags" prefix="s" %>
                <html:form action="/save"/>
                """);
    }

    @Test
    void firstBeanOrLogicTaglibDeclaresTheStrutsTagsWithoutAnHtmlTaglib() {
        // Even with no html directive, the first Struts directive, here bean, becomes the s
        // directive and the logic one is dropped.
        rewrites("""
                <%@ taglib uri="/WEB-INF/struts-bean.tld" prefix="bean" %>
                <%@ taglib uri="/WEB-INF/struts-logic.tld" prefix="logic" %>
                <bean:message key="title"/>
                """, """
                <%@ taglib uri="/struts-tags" prefix="s" %>
                <bean:message key="title"/>
                """);
    }

    @Test
    void keepsTaglibsOfOtherLibrariesAndWithoutUri() {
        String jsp = """
                <%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
                <%@ taglib tagdir="/WEB-INF/tags" prefix="t" %>
                <c:out value="x"/>
                """;
        // A uri outside Struts and a directive with only tagdir both stay, so the run yields no
        // result at all.
        assertTrue(changes(jsp).isEmpty());
    }

    private static void rewrites(String before, String after) {
        List<Result> changes = changes(before);
        // One parsed file goes in, so exactly one result is expected.
        assertEquals(1, changes.size());
        assertEquals(after, changes.get(0).getAfter().printAll());
        // Feeding the expected text back in shows the recipe stops once a page is already
        // migrated.
        assertTrue(changes(after).isEmpty(), "a second run changes nothing");
    }

    private static List<Result> changes(String jsp) {
        // Every call builds a fresh parser, source and in-memory context, so runs share no state.
        return new MigrateJspTaglib()
                .run(List.of(new XmlParser().parse(Path.of("src/main/webapp/page.jsp"), jsp)), new InMemoryExecutionContext())
                .getChanges();
    }
}
