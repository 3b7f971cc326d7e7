package unnamed;

import javax.bluetooth.BluetoothStateException;

class ServiceSearchThread extends Thread {
    private final RemoteBtDevice device;
    private final BluetoothScanner handler;

    ServiceSearchThread(BluetoothScanner handler, RemoteBtDevice device) {
        this.handler = handler;
        this.device = device;
    }

    public void run() {
        try {
            this.handler.searchTransactionId = this.handler.agent.searchServices(null, this.handler.searchUuids, this.device
                    .getRemoteDevice(), this.handler);
            this.handler.serviceDevices.put(new Integer(this.handler.searchTransactionId), this.device);
        } catch (BluetoothStateException e) {
            synchronized (this.handler.lock) {
                this.handler.lock.notifyAll();
            }
        }
    }
}
