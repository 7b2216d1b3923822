/*
 * Builds an AMQConnection over a dynamic-proxy FrameHandler, opens channel 1 on it, and publishes
 * one one-byte message with the given headers. The overridden writeFrame either drops each frame
 * or, when brokerGone is set, throws an IOException that basicPublish passes to the caller. The
 * properties returned are the same object handed to basicPublish, and nothing built here is closed
 * afterwards.
 */
package sample.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.impl.AMQConnection;
import com.rabbitmq.client.impl.ChannelN;
import com.rabbitmq.client.impl.ConsumerWorkService;
import com.rabbitmq.client.impl.Frame;
import com.rabbitmq.client.impl.FrameHandler;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Publishes through the client's own channel; no broker runs here, so its connection writes no
 * frames, and fails each write when told the broker is gone.
 */
public class Publisher {
    // the message properties the consumer gets
    public static AMQP.BasicProperties publish(String exchange, String key, Map<String, Object> headers, boolean brokerGone) throws IOException {
        // Methods returning int get 0, since a null could not be unboxed to int; every other
        // method returns null.
        FrameHandler frames = (FrameHandler) Proxy.newProxyInstance(Publisher.class.getClassLoader(), new Class<?>[]{FrameHandler.class},
                (self, method, args) -> method.getReturnType() == int.class ? 0 : null);
        AMQConnection connection = new AMQConnection(new ConnectionFactory().params(null), frames) {
            @Override
            public void writeFrame(Frame frame) throws IOException {
                if (brokerGone) {
                    throw new IOException("broker gone");
                }
            }

            @Override
            public void flush() {
            }
        };
        ChannelN channel = new ChannelN(connection, 1, new ConsumerWorkService(null, Executors.defaultThreadFactory(), 0, 0));
        AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder().headers(headers).build();
        channel.basicPublish(exchange, key, properties, new byte[]{1});
        return properties;
    }
}
