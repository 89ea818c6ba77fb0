/*
 * Exercises BluetoothService over Robolectric's shadow socket, feeding bytes in through its input
 * feeder and reading what was sent from its output sink. Each test starts connected, with two
 * Recorder objects registered as both status and receive listeners. As a result, one recorder's
 * events list holds status changes, data and errors in the order they were delivered, with
 * CONNECTED first.
 */
package cn.drarelin.btlib;

import static com.example.blue.app.MainActivityTest.ADDRESS;
import static com.example.blue.app.MainActivityTest.socket;
import static com.example.blue.app.MainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The library's rules, over a connection to Robolectric's shadow socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private BluetoothService service;
    private final Recorder first = new Recorder();
    private final Recorder second = new Recorder();

    @Before
    public void connect() throws Exception {
        service = BluetoothService.from(RuntimeEnvironment.getApplication());
        service.registerStatusListener(first);
        service.registerRecvListener(first);
        service.registerStatusListener(second);
        service.registerRecvListener(second);
        service.connect(ADDRESS);
        // Waiting on the second recorder is enough, since each posted callback reaches every
        // listener in one loop.
        waitFor(() -> second.events.contains(BluetoothService.STATUS.CONNECTED));
    }

    @Test
    public void receivedBytesReachEveryListenerUntilTheDeviceDrops() throws Exception {
        OutputStream device = shadowOf(socket()).getInputStreamFeeder();
        device.write(new byte[] { 1, 2, 3 });
        device.flush();
        // Two events: CONNECTED at index 0 and the received chunk at index 1.
        waitFor(() -> second.events.size() == 2);
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) first.events.get(1));
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) second.events.get(1));

        // Closing the feeder ends the stream, so read returns -1: LOST lands at index 2 and the
        // default EOFException at index 3.
        device.close();
        waitFor(() -> second.events.size() == 4);
        assertEquals(BluetoothService.STATUS.LOST, service.getState());
        assertEquals(BluetoothService.STATUS.LOST, first.events.get(2));
        assertTrue(first.events.get(3) instanceof IOException);
    }

    @Test
    public void sendReportsItsOutcome() throws Exception {
        Recorder sent = new Recorder();
        service.send(new byte[] { 'A' }, sent);
        assertEquals('A', shadowOf(socket()).getOutputStreamSink().read());
        // With the sink closed the next write fails; after disconnect there is no socket, so send
        // reports false. The send callbacks run on the test thread, so no waiting is needed.
        shadowOf(socket()).getOutputStreamSink().close();
        service.send(new byte[] { 'B' }, sent);
        service.disconnect();
        service.send(new byte[] { 'C' }, sent);
        assertEquals(true, sent.events.get(0));
        assertTrue(sent.events.get(1) instanceof IOException);
        assertEquals(false, sent.events.get(2));
    }

    @Test
    public void unregisteredListenersHearNothingMore() throws Exception {
        service.unregisterStatusListener(first);
        service.unregisterRecvListener(first);
        // One byte gives second its data event at index 1, while first hears nothing of it.
        shadowOf(socket()).getInputStreamFeeder().write(7);
        waitFor(() -> second.events.size() == 2);
        service.disconnect();
        // disconnect posts LOST; idling the main looper delivers it, while first keeps only its
        // CONNECTED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothService.STATUS.LOST, second.events.get(2));
        assertEquals(1, first.events.size());
    }

    private static class Recorder implements OnStatusChangeListener, OnRecvDataListener, OnSendDataListener {
        /**
         * Every callback type appends here, so a test reads one sequence by index.
         */
        final List<Object> events = new ArrayList<>();

        @Override
        public void onChange(BluetoothService.STATUS status) {
            events.add(status);
        }

        @Override
        public void onReceived(byte[] datas) {
            events.add(datas);
        }

        @Override
        public void onSuccess(boolean success) {
            events.add(success);
        }

        @Override
        public void onError(Exception e) {
            events.add(e);
        }
    }
}
