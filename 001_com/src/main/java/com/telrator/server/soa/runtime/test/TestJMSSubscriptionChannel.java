/*
 * Subscribes a JMSSubscribeChannel built from the first two command-line arguments with this
 * object as listener. It then keeps the process alive for ten minutes while onEvent prints each
 * event followed by "--", and stops the channel at the end.
 */
package com.telrator.server.soa.runtime.test;

import com.telrator.server.soa.runtime.transport.jms.JMSChannelEvent;
import com.telrator.server.soa.runtime.transport.jms.JMSChannelListener;
import com.telrator.server.soa.runtime.transport.jms.JMSSubscribeChannel;

/**
 * Test harness for JMSSubscribeChannel.
 */
public class TestJMSSubscriptionChannel implements JMSChannelListener {

    /**
     * Test harness for JMSSubscribeChannel.
     *
     *
     * @param args - command arguments
     */
    public static void main(String[] args) {

        JMSSubscribeChannel subscriber = null;

        try {
            TestJMSSubscriptionChannel me = new TestJMSSubscriptionChannel();
            // Fewer than two arguments throws ArrayIndexOutOfBoundsException, which the catch
            // below prints.
            subscriber = new JMSSubscribeChannel(args[0], args[1], null, me);
            subscriber.initialize();
            // 600000 ms is ten minutes of listening.
            Thread.sleep(600000);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The subscriber is null if construction failed, so stop is skipped.
            if (subscriber != null) {
                try {
                    subscriber.stop();
                } catch (Exception e) {}
            }
        }
    }

    @Override
    public void onEvent(JMSChannelEvent event) {
        System.out.println(event.toString());
        System.out.println("--");

    }

}
