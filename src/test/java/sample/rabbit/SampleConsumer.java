package sample.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

// An application's RabbitMQ consumer: the agent makes its handleDelivery the entry point.
public class SampleConsumer extends DefaultConsumer {
    private final Runnable work;

    public SampleConsumer(Runnable work) {
        // There is no channel, so getChannel returns null.
        super(null);
        this.work = work;
    }

    @Override
    public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        // The test's work runs inside the entry point.
        work.run();
    }
}
