/*
 * Holds one RFCOMM socket to a paired Android Bluetooth device and exposes its streams through
 * DeviceConnection. connect() first closes any earlier socket, opens a new one against a fixed
 * service record UUID, and caches the socket's input and output streams; close() releases the
 * socket and may be called repeatedly.
 */
package pl.dortanex.mpos.communication.bluetooth.android;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import pl.dortanex.mpos.mobile.payment.api.DeviceConnection;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;

@Slf4j
class BluetoothConnection implements DeviceConnection {

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord on every connect.
     */
    public static final UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    private PairedAndroidDevice pairedDevice;

    @Override
    public PairedDevice getPairedDevice() {
        return pairedDevice;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    protected BluetoothConnection(PairedAndroidDevice pairedDevice) {
        this.pairedDevice = pairedDevice;
    }

    public final void connect() throws IOException {
        log.info("Try establish connection...");
        // Closing first means a repeated connect() replaces the previous socket instead of leaving
        // it open.
        close();
        try {

            socket = pairedDevice.getAndroidBluetoothDevice().createRfcommSocketToServiceRecord(serviceUuid);
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            log.info("Connection established.");
        } catch (IOException e) {
            log.error("Cannot connect secure socket:", e);
            // On failure the half-opened socket is closed before the IOException is rethrown to
            // the caller.
            close();
            throw e;
        } finally {
            // small pause, just after connect
            try {
                // The one-second pause runs after success and failure alike; an interrupt only
                // cuts it short.
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Override
    public void close() {
        log.debug("Stopping socket");
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.error("Cannot properly close socket connection", e);
        } finally {
            // Nulled even when closing throws, so a later close() does nothing and the next
            // connect() starts fresh.
            socket = null;
        }
    }

}
