/*
 * Opens an RFCOMM serial-port connection to a bonded Bluetooth device chosen by name or address,
 * then writes raw bytes to it. start connects on a new thread and reports progress only through
 * state, so callers poll getState for connected or failed before printing. close resets the
 * socket, the stream and the state to none.
 */
package common.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/** A ticket printer paired over Bluetooth, reached through its serial port (RFCOMM). */
public class BluetoothPrinter {
    public enum State { none, connecting, connected, failed }

    /**
     * The standard Bluetooth Serial Port Profile UUID.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final String device;
    /**
     * volatile so that a thread polling getState sees the value written by the connecting thread.
     */
    private volatile State state = State.none;
    private BluetoothSocket socket;
    private OutputStream output;

    /** nameOrAddress: the paired device's name or its address. */
    public BluetoothPrinter(String nameOrAddress) {
        device = nameOrAddress;
    }

    public State getState() {
        return state;
    }

    /** Connects in the background to the paired device with that name or address. */
    public void start() {
        // Dropping any earlier socket first lets start be called again to reconnect.
        close();
        state = State.connecting;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (BluetoothDevice paired : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                        // The first bonded device whose name or address equals the given string is
                        // used. If none matches, the loop ends and state becomes failed.
                        if (device.equals(paired.getName()) || device.equals(paired.getAddress())) {
                            socket = paired.createRfcommSocketToServiceRecord(SERIAL_PORT);
                            socket.connect();
                            output = socket.getOutputStream();
                            state = State.connected;
                            return;
                        }
                    }
                } catch (Exception e) {
                }
                state = State.failed;
            }
        }).start();
    }

    public void print(String text) throws IOException {
        // Encodes with the platform default charset.
        printBytes(text.getBytes());
    }

    public void printBytes(byte[] data) throws IOException {
        // output is set only after a successful connect, so printing before that, or after close,
        // throws.
        if (output == null)
            throw new IOException("Impresora no conectada");
        output.write(data);
        output.flush();
    }

    public void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
        }
        socket = null;
        output = null;
        state = State.none;
    }
}
