/*
 * Checks that ActiveMQ connection factories are restricted when some source in the same run
 * deserializes JMS object messages in a listener. Classic factories get setTrustedPackages with an
 * Arrays.asList of packages, and Artemis factories get setDeserializationAllowList. The listener
 * file is passed along with the factory file because the sink is found in one source and the
 * change is made in another. The constructor argument is a comma-separated package list, or null
 * for the default list.
 */
package org.dorlerio.java.security.marshalling;

import java.util.List;

import org.junit.jupiter.api.Test;

import org.dorlerio.java.security.Sources;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FixInsecureJmsDeserializationTest {
    /**
     * The sink: onMessage casts its message to ObjectMessage and calls getObject. Every run
     * expects this file back unchanged.
     */
    private static final String LISTENER = """
            package p;

            import jakarta.jms.Message;
            import jakarta.jms.MessageListener;
            import jakarta.jms.ObjectMessage;

            class Listener implements MessageListener {
                public void onMessage(Message message) {
                    try {
                        System.out.println(((ObjectMessage) message).getObject());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            """;

    /**
     * With null the expected packages are java.util and java.lang. A factory held in a local gets
     * the setter after its declaration. A factory that is returned directly is first pulled into a
     * local named factory so the setter can be called on it. The Arrays import is added.
     */
    @Test
    void factoriesGetTrustedPackagesWhenAListenerDeserializes() {
        FixInsecureJmsDeserialization recipe = new FixInsecureJmsDeserialization(null);
        List<String> after = Sources.run(recipe, LISTENER, """
                package p;

                import org.apache.activemq.ActiveMQConnectionFactory;

                class Factories {
                    ActiveMQConnectionFactory local() {
                        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("tcp://localhost:61616");
                        return cf;
                    }

                    ActiveMQConnectionFactory returned() {
                        return new ActiveMQConnectionFactory("tcp://localhost:61616");
                    }
                }
                """);
        assertEquals(List.of(LISTENER, """
                package p;

                import java.util.Arrays;
                import org.apache.activemq.ActiveMQConnectionFactory;

                class Factories {
                    ActiveMQConnectionFactory local() {
                        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("tcp://localhost:61616");
                        cf.setTrustedPackages(Arrays.asList("java.util", "java.lang"));
                        return cf;
                    }

                    ActiveMQConnectionFactory returned() {
                        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://localhost:61616");
                        factory.setTrustedPackages(Arrays.asList("java.util", "java.lang"));
                        return factory;
                    }
                }
                """), after);
        // The second run gets both printed files again, so the sink is still seen, and the
        // factories that already have a setter must not be changed.
        assertEquals(after, Sources.run(recipe, after.toArray(new String[0])));
    }

    /**
     * " com.acme , ,java.util" is trimmed and the blank entry is dropped, giving com.acme and
     * java.util. For Artemis each package gets ".*", the entries are joined with ";" and "!*" is
     * appended: "com.acme.*;java.util.*;!*". The parameter already uses the name factory, so the
     * extracted local becomes factory2. Only the factory file is compared.
     */
    @Test
    void allowedPackagesAndArtemisAllowListWithAFreshName() {
        List<String> after = Sources.run(new FixInsecureJmsDeserialization(" com.acme , ,java.util"), LISTENER, """
                package p;

                import org.apache.activemq.ActiveMQConnectionFactory;

                class Factories {
                    Object both(String factory) {
                        org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory artemis =
                                new org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory(factory);
                        return new ActiveMQConnectionFactory(factory);
                    }
                }
                """);
        assertEquals("""
                package p;

                import java.util.Arrays;
                import org.apache.activemq.ActiveMQConnectionFactory;

                class Factories {
                    Object both(String factory) {
                        org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory artemis =
                                new org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory(factory);
                        artemis.setDeserializationAllowList("com.acme.*;java.util.*;!*");
                        ActiveMQConnectionFactory factory2 = new ActiveMQConnectionFactory(factory);
                        factory2.setTrustedPackages(Arrays.asList("com.acme", "java.util"));
                        return factory2;
                    }
                }
                """, after.get(1));
    }

    /**
     * A factory that already calls setTrustAllPackages(false) is left alone even with the listener
     * in the run. The second part runs without the listener: getObject is read only in a plain
     * helper method, and the factory in the same file is left unchanged.
     */
    @Test
    void leavesGuardedFactoriesAndRunsWithoutAListenerSink() {
        String guarded = """
                import org.apache.activemq.ActiveMQConnectionFactory;

                class Guarded {
                    ActiveMQConnectionFactory create() {
                        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory();
                        cf.setTrustAllPackages(false);
                        return cf;
                    }
                }
                """;
        FixInsecureJmsDeserialization recipe = new FixInsecureJmsDeserialization(null);
        assertEquals(List.of(LISTENER, guarded), Sources.run(recipe, LISTENER, guarded));

        String helperSink = """
                import jakarta.jms.ObjectMessage;
                import org.apache.activemq.ActiveMQConnectionFactory;

                class Helper {
                    Object read(ObjectMessage message) throws Exception {
                        return message.getObject();
                    }

                    ActiveMQConnectionFactory create() {
                        return new ActiveMQConnectionFactory();
                    }
                }
                """;
        assertEquals(helperSink, Sources.run(recipe, helperSink));
    }
}
