package ru.ralretec;

import java.net.Socket;
import java.util.Queue;

/** Kind 1: the diagnostic's TCP scan; queues the address if its port 443 accepts a connection. */
public final class QueueTask implements Runnable {
    public final Queue queue;
    public final int kind;
    public final String address;

    public QueueTask(Queue queue, int kind, String address) {
        this.queue = queue;
        this.kind = kind;
        this.address = address;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                try (Socket socket = new Socket()) {
                    socket.connect(CloudflareDiagnostic.connectTo(address, 443), 2500);
                    queue.add(address);
                } catch (Exception e) {
                    // no answer: the address stays out
                }
                break;
        }
    }
}
