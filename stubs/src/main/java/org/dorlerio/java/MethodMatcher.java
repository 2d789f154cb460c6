// Stand-in for the org.dorlerio framework's method matcher (the framework can't be had). Patterns
// read "<declaring type> <method name>(<parameter types>)": types are fully qualified (nested
// with $), or simple java.lang names and primitives; "*" is any name part, ".." in the type any
// packages and in the parameters any further parameters; "<constructor>" names a constructor.
package org.dorlerio.java;

import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.MethodCall;
import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MethodMatcher {
    private final Pattern declaringType;
    private final Pattern name;
    private final List<String> parameters = new ArrayList<>();
    private final boolean matchOverrides;

    public MethodMatcher(String pattern) {
        this(pattern, false);
    }

    public MethodMatcher(String pattern, boolean matchOverrides) {
        this.matchOverrides = matchOverrides;
        int space = pattern.indexOf(' ');
        int paren = pattern.indexOf('(');
        this.declaringType = typePattern(pattern.substring(0, space).trim());
        this.name = Pattern.compile(glob(pattern.substring(space + 1, paren).trim()));
        String params = pattern.substring(paren + 1, pattern.lastIndexOf(')')).trim();
        if (!params.isEmpty()) {
            for (String p : params.split(",")) {
                p = p.trim();
                parameters.add(p.equals("..") || p.contains(".") || !Character.isUpperCase(p.charAt(0)) ? p : "java.lang." + p);
            }
        }
    }

    /**
     * A type pattern as in "*.jms.ObjectMessage" or "org.apache.activemq..*".
     */
    public static Pattern typePattern(String type) {
        List<String> pieces = new ArrayList<>();
        for (String piece : type.split("\\.\\.", -1)) {
            pieces.add(glob(piece));
        }
        return Pattern.compile(String.join("\\.(?:[^.]+\\.)*", pieces));
    }

    private static String glob(String s) {
        return Pattern.quote(s).replace("*", "\\E[^.]*\\Q");
    }

    public boolean matches(@Nullable MethodCall call) {
        return call != null && matches(call.getMethodType());
    }

    public boolean matches(@Nullable Expression expression) {
        return expression instanceof MethodCall && matches((MethodCall) expression);
    }

    public boolean matches(JavaType.@Nullable Method type) {
        if (type == null || !name.matcher(type.getName()).matches() || !parameters(type.getParameterTypes(), 0, 0)) {
            return false;
        }
        return declaredBy(type.getDeclaringType());
    }

    private boolean declaredBy(JavaType.@Nullable FullyQualified type) {
        if (type == null) {
            return false;
        }
        if (declaringType.matcher(type.getFullyQualifiedName()).matches()) {
            return true;
        }
        if (matchOverrides) {
            if (declaredBy(type.getSupertype())) {
                return true;
            }
            for (JavaType.FullyQualified i : type.getInterfaces()) {
                if (declaredBy(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean parameters(List<JavaType> actual, int p, int a) {
        if (p == parameters.size()) {
            return a == actual.size();
        }
        if (parameters.get(p).equals("..")) {
            for (int rest = a; rest <= actual.size(); rest++) {
                if (parameters(actual, p + 1, rest)) {
                    return true;
                }
            }
            return false;
        }
        return a < actual.size() && Pattern.matches(glob(parameters.get(p)), name(actual.get(a))) && parameters(actual, p + 1, a + 1);
    }

    private static String name(JavaType type) {
        if (type instanceof JavaType.Array) {
            return name(((JavaType.Array) type).getElemType()) + "[]";
        } else if (type instanceof JavaType.Primitive) {
            return ((JavaType.Primitive) type).getKeyword();
        } else if (type instanceof JavaType.FullyQualified) {
            return ((JavaType.FullyQualified) type).getFullyQualifiedName();
        }
        return "";
    }
}
