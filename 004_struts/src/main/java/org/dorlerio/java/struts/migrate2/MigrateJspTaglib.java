package org.dorlerio.java.struts.migrate2;

import lombok.NoArgsConstructor;
import lombok.Value;

import org.dorlerio.ExecutionContext;
import org.dorlerio.FindSourceFiles;
import org.dorlerio.Preconditions;
import org.dorlerio.Recipe;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.xml.XmlIsoVisitor;
import org.dorlerio.xml.tree.Xml;

/**
 * Update JSP taglib directives to the Struts 2 tag library.
 */
@NoArgsConstructor
@Value
public class MigrateJspTaglib extends Recipe {

    String displayName = "Migrate JSP taglib directives for Struts 2";

    String description = "Update Struts 1 taglib directives to Struts 2 taglib.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // JSP directives live on the prolog of the parsed document
        return Preconditions.check(
                new FindSourceFiles("**/*.jsp"),
                new XmlIsoVisitor<ExecutionContext>() {

                    @Override
                    public Xml.Prolog visitProlog(Xml.Prolog prolog, ExecutionContext ctx) {
                        // Children are visited first, then the directive list of the returned
                        // prolog is rewritten.
                        Xml.Prolog p = super.visitProlog(prolog, ctx);
                        // Without an HTML or Struts 2 taglib, the first bean/logic taglib becomes the
                        // Struts 2 one, as the migrated tags still need the s prefix declared.
                        boolean[] needsStrutsTags = {p.getJspDirectives().stream().noneMatch(d -> "taglib".equals(d.getType()) &&
                                (getDirectiveAttribute(d, "uri").contains("struts-html") || "/struts-tags".equals(getDirectiveAttribute(d, "uri"))))};

                        // Rewrite the Struts 1 HTML taglib, drop the bean/logic taglibs and leave all other directives untouched.
                        return p.withJspDirectives(ListUtils.flatMap(p.getJspDirectives(), directive -> {
                            if (!"taglib".equals(directive.getType())) {
                                return directive;
                            }

                            // A taglib without a uri yields an empty string, which matches no
                            // check below, so the directive is kept.
                            String uri = getDirectiveAttribute(directive, "uri");

                            // Replace Struts 1 HTML taglib with Struts 2 tags taglib
                            if (uri.contains("struts-html")) {
                                // This check runs first, so a uri containing both struts-html and
                                // struts-bean is treated as the HTML taglib.
                                return transformHtmlTaglib(directive);
                            }

                            // Remove Struts 1 Bean/Logic taglibs (now included in Struts 2 tags)
                            if (uri.contains("struts-bean") || uri.contains("struts-logic")) {
                                if (needsStrutsTags[0]) {
                                    needsStrutsTags[0] = false;
                                    return transformHtmlTaglib(directive);
                                }
                                // flatMap drops an element when the function returns null.
                                return null; // Deleted from AST
                            }

                            return directive;
                        }));
                    }

                    // The first attribute with this key wins; returns an empty string when the key
                    // is absent.
                    private String getDirectiveAttribute(Xml.JspDirective directive, String name) {
                        for (Xml.Attribute attr : directive.getAttributes()) {
                            if (name.equals(attr.getKeyAsString())) {
                                return attr.getValue().getValue();
                            }
                        }
                        return "";
                    }

                    // Only the prefix and uri values change; other attributes and their order
                    // stay. A missing prefix is not added.
                    private Xml.JspDirective transformHtmlTaglib(Xml.JspDirective directive) {
                        return directive.withAttributes(ListUtils.map(directive.getAttributes(), attr -> {
                            if ("prefix".equals(attr.getKeyAsString())) {
                                // Change prefix to 's'
                                return attr.withValue(attr.getValue().withValue("s"));
                            }
                            if ("uri".equals(attr.getKeyAsString())) {
                                // Change URI to Struts 2 taglib location
                                return attr.withValue(attr.getValue().withValue("/struts-tags"));
                            }
                            return attr;
                        }));
                    }
                }
        );
    }
}
