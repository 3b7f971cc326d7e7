package unnamed;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;

class InquiryThread extends Thread {
    private final BluetoothScanner handler;

    InquiryThread(BluetoothScanner handler) {
        this.handler = handler;
    }

    public void run() {
        try {
            // Wakes the thread waiting on inquiryStarted before the inquiry is actually requested.
            synchronized (handler.inquiryStarted) {
                handler.inquiryStarted.notifyAll();
            }

            handler.inquiryPending = true;

            if (!handler.agent.startInquiry(DiscoveryAgent.GIAC, handler)) {
                // A refused start records the same state and result values as the exception path
                // below.
                handler.inquiryPending = false;
                handler.state = 3;
                handler.inquiryResult = 2;
            }
        } catch (BluetoothStateException e) {
            handler.inquiryResult = 2;
            handler.state = 3;
            handler.inquiryPending = false;

            // No discovery callbacks follow a failed start, so lock waiters are woken here
            // instead.
            synchronized (handler.lock) {
                handler.lock.notifyAll();
            }
        }
    }
}
