// Stand-in for the org.dorlerio framework's JSON visitor (the framework can't be had).
package org.dorlerio.json;

import org.dorlerio.SourceFile;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.json.tree.Json;

import java.util.List;

/**
 * Visits JSON trees; each visit method returns the node's own type and rebuilds a node only when
 * a child changed.
 */
public class JsonIsoVisitor<P> extends TreeVisitor<Json, P> {

    @Override
    public boolean isAcceptable(SourceFile sourceFile, P p) {
        return sourceFile instanceof Json.Document;
    }

    public Json.Document visitDocument(Json.Document document, P p) {
        Json value = visit(document.getValue(), p);
        return value == document.getValue() ? document : document.withValue(value);
    }

    public Json.JsonObject visitObject(Json.JsonObject object, P p) {
        List<Json.Padded<Json.Member>> members = visitPadded(object.getMembers(), p);
        return members == object.getMembers() ? object : object.withMembers(members);
    }

    public Json.Array visitArray(Json.Array array, P p) {
        List<Json.Padded<Json>> values = visitPadded(array.getValues(), p);
        return values == array.getValues() ? array : array.withValues(values);
    }

    public Json.Member visitMember(Json.Member member, P p) {
        Json.Literal key = (Json.Literal) visit(member.getKey(), p);
        Json value = visit(member.getValue(), p);
        Json.Member m = key == member.getKey() ? member : member.withKey(key);
        return value == member.getValue() ? m : m.withValue(value);
    }

    public Json.Literal visitLiteral(Json.Literal literal, P p) {
        return literal;
    }

    @SuppressWarnings("unchecked")
    private <T extends Json> List<Json.Padded<T>> visitPadded(List<Json.Padded<T>> elements, P p) {
        return ListUtils.map(elements, e -> {
            T t = (T) visit(e.getElement(), p);
            return t == e.getElement() ? e : e.withElement(t);
        });
    }
}
