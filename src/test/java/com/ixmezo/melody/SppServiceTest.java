/*
 * Checks SppService's state changes and listener events for dialling out, listening, data
 * transfer, link loss, disconnect and stop, using Robolectric's Bluetooth shadows. Each test
 * records the callbacks as strings in events, in order, and compares whole sequences, so an extra
 * or reordered callback fails it. SppService is one instance shared by all tests, so tearDown
 * stops it, unregisters the listener and clears the RefusingSocket switches. Host.until waits for
 * the callbacks that arrive from the service's own threads.
 */
package com.ixmezo.melody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ixmezo.melodysmart.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SppServiceTest.RefusingSocket.class)
public class SppServiceTest {
    /**
     * Robolectric's socket; while refusal is set, the peer refuses each dial-out; while unanswered
     * is set, a dial-out waits until its socket is closed.
     */
    @Implements(BluetoothSocket.class)
    public static class RefusingSocket extends ShadowBluetoothSocket {
        /**
         * Volatile because the test thread sets these fields and the dial-out thread reads them.
         */
        static volatile IOException refusal;
        static volatile boolean unanswered;

        @Implementation
        protected void connect() throws IOException {
            if (refusal != null) {
                // With the exception set and the socket closed, super.connect throws the refusal,
                // so ConnectThread sees an IOException.
                setConnectException(refusal);
                close();
            }
            if (unanswered) {
                // super.connect then waits until the socket is unblocked or closed.
                blockConnect();
            }
            super.connect();
        }
    }

    private final SppService spp = SppService.getInstance();
    /**
     * Synchronized because the service calls the listener from its own threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final SppService.Listener listener = new SppService.Listener() {
        public void onStateChanged(SppService.ConnectionState state) { events.add(state.name()); }
        public void onRemoteDeviceConnected(String deviceName) { events.add("connected " + deviceName); }
        public void onConnectionLost() { events.add("lost"); }
        public void onDataReceived(byte[] buffer, int bytes) { events.add("data " + new String(buffer, 0, bytes)); }
        public void onConnectionFailed() { events.add("failed"); }
    };
    private BluetoothDevice peer;

    @Before
    public void setUp() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The name "peer" is what appears in "connected peer".
        peer = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(peer).setName("peer");
        spp.registerListener(listener);
    }

    @After
    public void tearDown() {
        spp.stop();
        spp.unregisterListener(listener);
        RefusingSocket.refusal = null;
        RefusingSocket.unanswered = false;
    }

    @Test
    public void dialsOutThroughConnectThread() {
        spp.connect(peer);
        Host.until(() -> events.contains("connected peer"));
        // STATE_LISTEN never appears, because dialling out does not start listening.
        assertEquals(List.of("STATE_CONNECTING", "STATE_CONNECTED", "connected peer"), events);
    }

    @Test
    public void refusedDialOutFailsAndListensAgain() {
        RefusingSocket.refusal = new IOException("refused");
        spp.connect(peer);
        Host.until(() -> events.contains("STATE_LISTEN"));
        // A refusal passes through STATE_NONE and "failed" before the service goes back to
        // listening.
        assertEquals(List.of("STATE_CONNECTING", "STATE_NONE", "failed", "STATE_LISTEN"), events);
        assertEquals(SppService.ConnectionState.STATE_LISTEN, spp.getState());
    }

    @Test
    public void aDialOutCancelledByStopHasNotFailed() throws Exception {
        RefusingSocket.unanswered = true;
        spp.connect(peer);
        Thread dialer = Host.dialer();
        spp.stop();
        dialer.join(5000);
        // stop closes the blocked socket, which makes connect throw, yet no failure may be
        // reported.
        assertFalse(events.contains("failed"));
        assertEquals(SppService.ConnectionState.STATE_NONE, spp.getState());
    }

    @Test
    public void aDialOutCancelledByDisconnectDoesNotConnectLater() throws Exception {
        RefusingSocket.unanswered = true;
        spp.connect(peer);
        Thread dialer = Host.dialer();
        BluetoothSocket socket = (BluetoothSocket) Host.field(dialer, "mSocket");
        // the peer has not answered yet
        Host.until(() -> dialer.getState() == Thread.State.WAITING);
        spp.disconnect();
        // the peer answers late
        shadowOf(socket).unblockConnect();
        dialer.join(5000);
        assertFalse(events.contains("connected peer"));
        assertEquals(SppService.ConnectionState.STATE_NONE, spp.getState());
    }

    private BluetoothSocket peerConnects() throws Exception {
        BluetoothSocket link = Host.peerConnects(peer);
        Host.until(() -> events.contains("connected peer"));
        return link;
    }

    @Test
    public void listensUnderItsNameAndUuidAndTakesAPeer() throws Exception {
        spp.setName("Melody test");
        // Name and UUID are set before start, so the listening socket is created with them.
        spp.setUuid(UUID.fromString("00001101-0000-1000-8000-00805f9b34fc"));
        spp.start();
        peerConnects();
        // A peer that connects in has no STATE_CONNECTING, unlike a dial-out.
        assertEquals(List.of("STATE_LISTEN", "STATE_CONNECTED", "connected peer"), events);
    }

    @Test
    public void carriesBytesBothWays() throws Exception {
        spp.start();
        BluetoothSocket link = peerConnects();
        spp.send("ping".getBytes());
        // Reads exactly the four bytes sent.
        assertEquals("ping", Host.peerReads(link, 4));
        Host.peerSends(link, "pong");
        Host.until(() -> events.contains("data pong"));
    }

    @Test
    public void aDroppedLinkIsReportedAndListensAgain() throws Exception {
        spp.start();
        BluetoothSocket link = peerConnects();
        // Cleared so that only the events caused by the peer leaving are compared.
        events.clear();
        Host.peerSendsAndLeaves(link, "bye");
        Host.until(() -> events.contains("STATE_LISTEN"));
        // Bytes sent just before leaving are delivered before the loss is reported.
        assertEquals(List.of("data bye", "lost", "STATE_NONE", "STATE_LISTEN"), events);
    }

    @Test
    public void disconnectEndsTheLinkAndSendsNothingAfter() throws Exception {
        spp.start();
        BluetoothSocket link = peerConnects();
        spp.disconnect();
        assertEquals(SppService.ConnectionState.STATE_NONE, spp.getState());
        spp.send("late".getBytes());
        // The peer's sink is empty, so the send after disconnect wrote nothing.
        assertEquals(0, shadowOf(link).getOutputStreamSink().available());
    }

    @Test
    public void stopEndsInNoneFromAnyStateAndStartListensAgain() throws Exception {
        spp.start();
        spp.stop();
        assertEquals(SppService.ConnectionState.STATE_NONE, spp.getState());
        spp.start();
        peerConnects();
        spp.stop();
        assertEquals(SppService.ConnectionState.STATE_NONE, spp.getState());
        spp.start();
        assertEquals(SppService.ConnectionState.STATE_LISTEN, spp.getState());
    }

    @Test
    public void aLinkEndedByStopIsNotReportedLost() throws Exception {
        spp.start();
        peerConnects();
        // The thread reading the connected link.
        Thread reader = Host.reader();
        spp.stop();
        // the closed link's blocked read fails, as a real socket's does once closed
        reader.interrupt();
        reader.join(5000);
        assertFalse(events.contains("lost"));
        assertEquals(SppService.ConnectionState.STATE_NONE, spp.getState());
    }

    @Test
    public void aListenerMayUnregisterWhileAnEventIsDelivered() {
        SppService.Listener oneShot = new SppService.Listener() {
            public void onStateChanged(SppService.ConnectionState state) { spp.unregisterListener(this); }
            public void onRemoteDeviceConnected(String deviceName) { }
            public void onConnectionLost() { }
            public void onDataReceived(byte[] buffer, int bytes) { }
            public void onConnectionFailed() { }
        };
        // The one-shot listener is put ahead of the recording one. It unregisters during the first
        // delivery, and the recording listener still gets STATE_LISTEN exactly once.
        spp.unregisterListener(listener);
        spp.registerListener(oneShot);
        spp.registerListener(listener);
        spp.start();
        assertEquals(List.of("STATE_LISTEN"), events);
    }
}
