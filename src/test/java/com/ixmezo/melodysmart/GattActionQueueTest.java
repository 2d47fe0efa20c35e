/*
 * Checks the library's GATT action queue against a module that can hold back its answers: each
 * write waits for the answer to the one before, and writes still queued when the link drops are
 * discarded, not replayed. setUp calls Host.start before init and registers the Recorder before
 * connect, so the first "connected" event is heard.
 */
package com.ixmezo.melodysmart;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGattCharacteristic;

import com.ixmezo.stubs.MelodyModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GattActionQueueTest {
    private static final String ADDRESS = "00:1A:7D:DA:71:13";
    private MelodySmartDevice device;
    private MelodyModule module;
    private Recorder recorder;

    @Before
    public void connect() {
        device = MelodySmartDevice.getInstance();
        module = new MelodyModule(ADDRESS);
        device.init(Host.start());
        recorder = new Recorder().listenTo(device);
        device.connect(ADDRESS);
        Host.until(() -> recorder.has("connected"));
        Host.idle();
    }

    @Test
    public void runsOneActionAtATimeAndIsFlushedOnDisconnection() {
        List<byte[]> wire = module.written(MelodyModule.DATA);

        // While holding, the module records each write but keeps its answer back, so the queue
        // puts only "a" on the wire and "b" waits.
        module.hold(true);
        device.getDataService().send("a".getBytes());
        device.getDataService().send("b".getBytes());
        Host.idle();
        assertEquals(1, wire.size());
        // Releasing answers "a", which lets the queue write "b"; holding is still on, so the
        // answer to "b" is held in turn.
        module.release();
        Host.idle();
        assertEquals("b", new String(wire.get(1)));

        // With "b" unanswered, "c" stays queued and the wire keeps two entries.
        device.getDataService().send("c".getBytes());
        Host.idle();
        assertEquals(2, wire.size());
        // Dropping the link throws away the held answer to "b"; after hold(false) nothing more is
        // written, so the disconnection discarded "c".
        module.drop(0);
        module.hold(false);
        Host.idle();
        assertEquals(2, wire.size());

        device.connect(ADDRESS);
        Host.until(() -> recorder.events.lastIndexOf("connected") > 0);
        Host.idle();
        device.getDataService().send("e".getBytes());
        Host.idle();
        // "e" is the third value on the wire, straight after "b", which confirms "c" never went
        // out.
        assertEquals("e", new String(wire.get(2)));
    }

    @Test
    public void anIndicationWithoutItsDescriptorDoesNotHoldTheQueue() {
        // A characteristic that indicates but has no client configuration descriptor: enabling it
        // has no descriptor to write, and a send made afterwards must still reach the wire.
        BluetoothGattCharacteristic indicating = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        new BluetoothLeService().setCharacteristicNotification(indicating, true);
        device.getDataService().send("a".getBytes());
        Host.idle();
        assertEquals(1, module.written(MelodyModule.DATA).size());
    }
}
