/*
 * Builds ActiveMQ connection factories for a broker at a fixed local address, once through a local
 * variable and once returned directly, and as a message listener prints the payload of each object
 * message it receives.
 */
package fix.jms;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.ObjectMessage;
import org.apache.activemq.ActiveMQConnectionFactory;

class Orders implements MessageListener {
    ActiveMQConnectionFactory local() {
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("tcp://localhost:61616");
        return cf;
    }

    ActiveMQConnectionFactory returned() {
        return new ActiveMQConnectionFactory("tcp://localhost:61616");
    }

    @Override
    public void onMessage(Message message) {
        try {
            // A message that is not an ObjectMessage makes the cast throw ClassCastException,
            // which the catch below does not cover.
            System.out.println(((ObjectMessage) message).getObject());
        } catch (JMSException e) {
            // onMessage cannot declare checked exceptions, so a JMSException from reading the
            // payload is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
