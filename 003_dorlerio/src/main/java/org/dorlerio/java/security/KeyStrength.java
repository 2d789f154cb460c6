/*
 * Holds key-size floors by algorithm name, plus named elliptic curves below the EC floor. It also
 * extracts the algorithm string from a KeyPairGenerator or KeyGenerator getInstance call, so
 * callers can look that name up in the floors. The class only holds static data and helpers and
 * cannot be instantiated.
 */
package org.dorlerio.java.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.MethodMatcher;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;

/**
 * Key-size floors after NIST SP 800-131A Rev 2: RSA, DSA and DH 2048 bits, EC 224 bits.
 */
public final class KeyStrength {

    /**
     * Unmodifiable, and keyed case-insensitively, so "rsa" and "RSA" find the same 2048.
     */
    public static final Map<String, Integer> MIN_KEY_SIZE_BY_ALGORITHM;

    static {
        // Java's algorithm names ignore case.
        Map<String, Integer> sizes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        sizes.put("RSA", 2048);
        sizes.put("DSA", 2048);
        sizes.put("DH", 2048);
        // Another name for DH, with the same floor.
        sizes.put("DiffieHellman", 2048);
        sizes.put("EC", 224);
        MIN_KEY_SIZE_BY_ALGORITHM = Collections.unmodifiableMap(sizes);
    }

    /**
     * Named curves of fewer than 224 bits.
     */
    public static final Set<String> WEAK_EC_CURVES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "secp112r1", "secp112r2", "secp128r1", "secp128r2", "secp160k1", "secp160r1", "secp160r2",
            "secp192k1", "secp192r1", "prime192v1", "prime192v2", "prime192v3", "sect113r1", "sect113r2",
            "sect131r1", "sect131r2", "sect163k1", "sect163r1", "sect163r2", "sect193r1", "sect193r2",
            "brainpoolP160r1", "brainpoolP192r1")));

    /**
     * Each pattern takes a String first argument and any further arguments, such as a provider.
     */
    private static final List<MethodMatcher> GET_INSTANCE = Arrays.asList(
            new MethodMatcher("java.security.KeyPairGenerator getInstance(String, ..)"),
            new MethodMatcher("javax.crypto.KeyGenerator getInstance(String, ..)"));

    private KeyStrength() {
    }

    /**
     * The algorithm literal of a {@code KeyPairGenerator} or {@code KeyGenerator}
     * {@code getInstance("...")} call, else null.
     */
    public static @Nullable String algorithmOfGetInstance(@Nullable Expression expression) {
        // Anything other than a matching invocation, including null, falls through to null.
        if (expression instanceof J.MethodInvocation && GET_INSTANCE.stream().anyMatch(m -> m.matches(expression))) {
            // Index 0 exists because both matchers require a first argument.
            Expression algorithm = ((J.MethodInvocation) expression).getArguments().get(0);
            // Only a string literal counts. A variable or a concatenation gives null even if its
            // value is known.
            if (algorithm instanceof J.Literal && ((J.Literal) algorithm).getValue() instanceof String) {
                return (String) ((J.Literal) algorithm).getValue();
            }
        }
        return null;
    }
}
