package sample.jms;

import jakarta.jms.Message;
import jakarta.jms.MessageListener;

// An application's listener: the agent makes its onMessage the entry point of each message.
public class SampleListener implements MessageListener {
    private final Runnable work;

    public SampleListener(Runnable work) {
        this.work = work;
    }

    /**
     * The test's work runs inside the entry point.
     */
    public void onMessage(Message message) {
        work.run();
    }
}
