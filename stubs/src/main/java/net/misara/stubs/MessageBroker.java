/*
 * Stand-in for the message broker that the merchant service sends its JMS messages to (setting
 * spring.activemq.broker-url = tcp://127.0.0.1:${stubs.broker.port}). It is ActiveMQ's own
 * broker, kept in memory (non-persistent, no JMX), listening on 127.0.0.1 at stubs.broker.port
 * (61616 by default); CallbackWorker takes the service's queue MISARA from it.
 */
package net.misara.stubs;

import org.apache.activemq.broker.BrokerService;

import java.io.IOException;

class MessageBroker {

    void start(int port) throws IOException {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("stubs");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        try {
            broker.addConnector("tcp://127.0.0.1:" + port);
            broker.start();
        } catch (Exception e) {
            throw new IOException("cannot start the message broker on port " + port, e);
        }
    }
}
