/*
 * Rewrites Struts 1 html, bean and logic tags in JSP files into Struts 2 s: tags. The visitor
 * handles children before their parent, so nested tags are already converted when the enclosing
 * tag is renamed. html:errors has no case in the name switch; it is replaced through its parent's
 * content list, because it turns into two sibling tags. Every other recognised tag is either
 * renamed with its attributes kept, or rebuilt by a helper that derives new attributes such as
 * value, var or test. renameTag keeps the closing tag's name in step with the opening one.
 */
package org.dorlerio.java.struts.migrate2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.Value;

import org.dorlerio.ExecutionContext;
import org.dorlerio.FindSourceFiles;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.struts.internal.TagUtils;
import org.dorlerio.marker.Markers;
import org.dorlerio.xml.XmlIsoVisitor;
import org.dorlerio.xml.tree.Content;
import org.dorlerio.xml.tree.Xml;

/**
 * Update HTML tags to Struts 2.
 * Struts 1 used `<html:form action="...">` -> Struts 2 uses `<s:form action="...">`.
 */
@NoArgsConstructor
@Value
public class MigrateJspTags extends Recipe {

    String displayName = "Migrate Struts 1 JSP tags to Struts 2";

    String description = "Transforms Struts 1 JSP tags (`html:`, `bean:`, `logic:`) to Struts 2 tags (`s:`).";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new FindSourceFiles("**/*.jsp"),
                new XmlIsoVisitor<ExecutionContext>() {
                    @Override
                    public Xml.Tag visitTag(Xml.Tag tag, ExecutionContext ctx) {
                        // Children are converted first, so an html:errors child has its own
                        // subtree visited before the parent splices it into two tags below.
                        Xml.Tag t = super.visitTag(tag, ctx);

                        // Handle Expansion: <html:errors> -> <s:actionerror> + <s:fielderror>
                        if (t.getContent() != null) {
                            // The two-element list from expandErrors takes the place of the single
                            // html:errors child; every other child is kept where it was.
                            t = t.withContent(ListUtils.flatMap(t.getContent(), content -> {
                                if (content instanceof Xml.Tag) {
                                    Xml.Tag child = (Xml.Tag) content;
                                    if ("html:errors".equals(child.getName())) {
                                        return expandErrors(child);
                                    }
                                }
                                return content;
                            }));
                        }

                        // Handle Simple Renames & Attribute Updates
                        switch (t.getName()) {
                            // --- STRUTS-HTML ---
                            case "html:form": return renameTag(t, "s:form");
                            // Pure renames keep every attribute exactly as written; only the
                            // element name changes, plus the closing tag's name when the tag has a
                            // body.
                            case "html:submit": return renameTag(t, "s:submit");
                            case "html:reset": return renameTag(t, "s:reset");
                            case "html:option": return renameTag(t, "s:option");
                            case "html:link": return renameTag(t, "s:a"); // html:link -> a
                            case "html:messages": return renameTag(t, "s:actionmessage");

                            // 'property' -> 'name' renames
                            case "html:text": return renameTag(renameAttribute(t, "property", "name"), "s:textfield");
                            // For example, <html:text property="user"/> becomes <s:textfield
                            // name="user"/>, with any other attributes carried over.
                            case "html:password": return renameTag(renameAttribute(t, "property", "name"), "s:password");
                            case "html:textarea": return renameTag(renameAttribute(t, "property", "name"), "s:textarea");
                            case "html:select": return renameTag(renameAttribute(t, "property", "name"), "s:select");
                            case "html:hidden": return renameTag(renameAttribute(t, "property", "name"), "s:hidden");
                            case "html:checkbox": return renameTag(renameAttribute(t, "property", "name"), "s:checkbox");
                            case "html:radio": return renameTag(renameAttribute(t, "property", "name"), "s:radio");

                            // --- STRUTS-BEAN ---
                            // bean:message -> s:text, key -> name
                            case "bean:message": return renameTag(renameAttribute(t, "key", "name"), "s:text");

                            // bean:write -> s:property (Complex merge)
                            case "bean:write": return transformBeanWrite(t);

                            // --- STRUTS-LOGIC ---
                            case "logic:iterate": return transformLogicIterate(t);
                            // With name="user", logic:present yields test="user != null" and
                            // logic:notPresent yields test="user == null".
                            case "logic:present": return transformLogicCondition(t, " != null");
                            case "logic:notPresent": return transformLogicCondition(t, " == null");
                            // For example, name="role" value="admin" with " != " yields test="role
                            // != 'admin'".
                            case "logic:equal": return transformLogicComparison(t, " == ");
                            case "logic:notEqual": return transformLogicComparison(t, " != ");
                            // true builds the null-or-empty test, and false builds its negation.
                            case "logic:empty": return transformLogicEmpty(t, true);
                            case "logic:notEmpty": return transformLogicEmpty(t, false);

                            // Tags not listed here, html:errors included, come back with only
                            // their children visited.
                            default:
                                return t;
                        }
                    }

                    // --- HELPER METHODS ---

                    private List<Content> expandErrors(Xml.Tag errorsTag) {
                        // Create <s:actionerror />
                        Xml.Tag actionError = errorsTag.withName("s:actionerror")
                                .withClosing(null) // Empty tag <s:actionerror/>
                                .withContent(null)
                                .withAttributes(Collections.emptyList());

                        // Create <s:fielderror />
                        Xml.Tag fieldError = errorsTag.withId(Tree.randomId()).withName("s:fielderror")
                                .withPrefix("") // Ensure no extra whitespace
                                .withClosing(null)
                                .withContent(null)
                                .withAttributes(Collections.emptyList());

                        // Both tags are copied from errorsTag. actionError keeps its id and
                        // leading whitespace, while fieldError gets a fresh id so the siblings
                        // don't share one. fieldError also gets an empty prefix, so the pair
                        // renders as <s:actionerror/><s:fielderror/>, and any attributes or body
                        // of html:errors are dropped.
                        return Arrays.asList(actionError, fieldError);
                    }

                    // Folds name and property into one value expression. name="user"
                    // property="email" gives value="user.email"; a tag with only one of the two
                    // gives that one alone; a tag with neither gets no value attribute.
                    private Xml.Tag transformBeanWrite(Xml.Tag tag) {
                        // <bean:write name="bean" property="prop"> -> <s:property value="bean.prop" />
                        String name = TagUtils.getAttribute(tag, "name", "");
                        String property = TagUtils.getAttribute(tag, "property", "");
                        String value;

                        if (!name.isEmpty() && !property.isEmpty()) {
                            value = name + "." + property;
                        } else if (!property.isEmpty()) {
                            value = property;
                        } else {
                            value = name;
                        }

                        // Build new attributes (preserving others like 'scope', removing name/property)
                        List<Xml.Attribute> newAttrs = new ArrayList<>();
                        // The new value attribute is placed ahead of the kept attributes, and it
                        // is skipped when empty so no value="" is written.
                        if (!value.isEmpty()) {
                            newAttrs.add(createAttribute("value", value));
                        }
                        // All other attributes keep their original order; name and property are
                        // dropped because value now carries them.
                        for (Xml.Attribute attr : tag.getAttributes()) {
                            String key = attr.getKeyAsString();
                            if (!"name".equals(key) && !"property".equals(key)) {
                                newAttrs.add(attr);
                            }
                        }

                        return renameTag(tag.withAttributes(newAttrs), "s:property");
                    }

                    // id becomes var and name becomes value, with the new attributes placed first
                    // and value before var. For example, id="item" name="items" gives
                    // value="items" var="item". Every other attribute is kept as written, and the
                    // body is kept so the iterator wraps the same content.
                    private Xml.Tag transformLogicIterate(Xml.Tag tag) {
                        // <logic:iterate id="item" name="list"> -> <s:iterator var="item" value="list">
                        String id = TagUtils.getAttribute(tag, "id", "");
                        String name = TagUtils.getAttribute(tag, "name", "");

                        List<Xml.Attribute> newAttrs = new ArrayList<>();
                        // An empty or missing name or id adds nothing, so the tag then lacks value
                        // or var.
                        if (!name.isEmpty()) newAttrs.add(createAttribute("value", name));
                        if (!id.isEmpty()) newAttrs.add(createAttribute("var", id));

                        for (Xml.Attribute attr : tag.getAttributes()) {
                            String key = attr.getKeyAsString();
                            if (!"id".equals(key) && !"name".equals(key)) {
                                newAttrs.add(attr);
                            }
                        }
                        return renameTag(tag.withAttributes(newAttrs), "s:iterator");
                    }

                    // The whole attribute list is replaced by one test attribute built from name
                    // alone, so scope, property and any other attributes are not carried over. A
                    // missing name leaves test equal to the bare condition, such as " != null".
                    private Xml.Tag transformLogicCondition(Xml.Tag tag, String condition) {
                        // <logic:present name="x"> -> <s:if test="x != null">
                        String name = TagUtils.getAttribute(tag, "name", "");
                        List<Xml.Attribute> newAttrs = new ArrayList<>();
                        newAttrs.add(createAttribute("test", name + condition));
                        return renameTag(tag.withAttributes(newAttrs), "s:if");
                    }

                    // The value is wrapped in single quotes and so compared as a string literal.
                    // For example, name="status" value="1" with " == " gives test="status == '1'";
                    // attributes other than name and value are dropped.
                    private Xml.Tag transformLogicComparison(Xml.Tag tag, String operator) {
                        // <logic:equal name="x" value="y"> -> <s:if test="x == 'y'">
                        String name = TagUtils.getAttribute(tag, "name", "");
                        String value = TagUtils.getAttribute(tag, "value", "");

                        List<Xml.Attribute> newAttrs = new ArrayList<>();
                        newAttrs.add(createAttribute("test", name + operator + "'" + value + "'"));
                        return renameTag(tag.withAttributes(newAttrs), "s:if");
                    }

                    // With name="list", true gives test="list == null || list.isEmpty()" and false
                    // gives test="list != null && !list.isEmpty()".
                    private Xml.Tag transformLogicEmpty(Xml.Tag tag, boolean isEmpty) {
                        String name = TagUtils.getAttribute(tag, "name", "");
                        String test;
                        if (isEmpty) {
                            test = name + " == null || " + name + ".isEmpty()";
                        } else {
                            test = name + " != null && !" + name + ".isEmpty()";
                        }

                        // As in the other logic conversions, the original attributes are discarded
                        // in favour of the single test.
                        List<Xml.Attribute> newAttrs = new ArrayList<>();
                        newAttrs.add(createAttribute("test", test));
                        return renameTag(tag.withAttributes(newAttrs), "s:if");
                    }

                    // A tag without a body has no closing tag, so only the opening name changes
                    // there. When there is a body, the closing tag is renamed too, so the start
                    // and end names stay the same.
                    private Xml.Tag renameTag(Xml.Tag tag, String newName) {
                        Xml.Tag renamed = tag.withName(newName);
                        if (renamed.getClosing() != null) {
                            renamed = renamed.withClosing(renamed.getClosing().withName(newName));
                        }
                        return renamed;
                    }

                    // Every attribute whose key equals oldKey is renamed and keeps its value,
                    // quotes and spacing. A tag without that key comes back with its attributes
                    // unchanged.
                    private Xml.Tag renameAttribute(Xml.Tag tag, String oldKey, String newKey) {
                        return tag.withAttributes(ListUtils.map(tag.getAttributes(), attr -> {
                            if (oldKey.equals(attr.getKeyAsString())) {
                                return attr.withKey(attr.getKey().withName(newKey));
                            }
                            return attr;
                        }));
                    }

                    private Xml.Attribute createAttribute(String name, String value) {
                        // Each new attribute starts with one space to separate it from the tag
                        // name or previous attribute. It has empty spacing elsewhere and a
                        // double-quoted value, and every node it creates gets a fresh random id.
                        return new Xml.Attribute(Tree.randomId(), " ", Markers.EMPTY,
                                new Xml.Ident(Tree.randomId(), "", Markers.EMPTY, name), "",
                                new Xml.Attribute.Value(Tree.randomId(), "", Markers.EMPTY,
                                        Xml.Attribute.Value.Quote.Double, value));
                    }
                }
        );
    }
}
