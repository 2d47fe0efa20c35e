/*
 * Gives each test the host side the library expects. start clears the library's static fields,
 * turns the shadow adapter on and maps BluetoothLeService's binder for bindService, and it must
 * run before MelodySmartDevice.init. Anything posted to the main looper runs only when idle or
 * until drives it. The SPP helpers reach SppService's private threads and sockets by reflection,
 * so they depend on those field names and on the thread in question existing.
 */
package com.ixmezo.melodysmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ixmezo.melody.SppService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as Android would do it for an app: a fresh process (the
 * library's static state cleared), the adapter on, BluetoothLeService bound, the main looper run,
 * bond state broadcasts, and the SPP peer on Robolectric's sockets.
 */
public final class Host {
    public static Application start() {
        // Static fields would otherwise carry a singleton or listener from an earlier test in the
        // same JVM into this one.
        fresh(MelodySmartDevice.class);
        fresh(BluetoothLeService.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, BluetoothLeService.class);
        // Robolectric builds and creates the service, and the binder from its onBind is what a
        // later bindService for this component receives.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void until(BooleanSupplier done) {
        // The deadline is wall-clock time, not the looper's clock, so idleFor calls elsewhere
        // don't use it up.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                // The sleep lets background threads, such as socket or download work, make
                // progress between looper passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void bondStateChanged(BluetoothDevice device, int state) {
        // The shadow's bond state is set before the broadcast, so a receiver that asks the device
        // agrees with EXTRA_BOND_STATE; idle then delivers the broadcast.
        shadowOf(device).setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
        idle();
    }

    /** The peer connects to the server socket that SppService's AcceptThread listens on. */
    public static BluetoothSocket peerConnects(BluetoothDevice peer) throws ReflectiveOperationException {
        // If no accept thread is running, the inner field call gets a null owner and throws
        // NullPointerException.
        BluetoothServerSocket server = (BluetoothServerSocket) field(field(SppService.getInstance(), "mSecureAcceptThread"), "mServerSocket");
        return shadowOf(server).deviceConnected(peer);
    }

    /** The socket of SppService's current link. */
    public static BluetoothSocket link() throws ReflectiveOperationException {
        return (BluetoothSocket) field(field(SppService.getInstance(), "mConnectedThread"), "mSocket");
    }

    /** The thread that reads SppService's current link. */
    public static Thread reader() throws ReflectiveOperationException {
        return (Thread) field(SppService.getInstance(), "mConnectedThread");
    }

    /** The thread of SppService's current dial-out. */
    public static Thread dialer() throws ReflectiveOperationException {
        return (Thread) field(SppService.getInstance(), "mConnectThread");
    }

    public static String peerReads(BluetoothSocket link, int n) throws IOException {
        byte[] bytes = new byte[n];
        // readFully blocks until the library has written n bytes to the link, and throws
        // EOFException if the stream ends first.
        new DataInputStream(shadowOf(link).getOutputStreamSink()).readFully(bytes);
        return new String(bytes);
    }

    public static void peerSends(BluetoothSocket link, String text) throws IOException {
        shadowOf(link).getInputStreamFeeder().write(text.getBytes());
    }

    /** The peer's last bytes, sent from a thread that then ends: the link is gone after them. */
    public static void peerSendsAndLeaves(BluetoothSocket link, String text) throws InterruptedException {
        // join means both the write and the end of the sending thread have happened before this
        // method returns.
        Thread peer = new Thread(() -> {
            try {
                peerSends(link, text);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        peer.start();
        peer.join();
    }

    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's runtime class, not its superclasses; an
        // unknown name throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void fresh(Class<?> c) {
        try {
            for (Field f : c.getDeclaredFields()) {
                // Instance fields and static final primitives (constants) are skipped. Final
                // fields that are collections are emptied in place, and other final fields, a Map
                // or a String for example, are left alone. Non-final references become null and
                // non-final ints 0, so a static int counter at 3 becomes 0, while a static boolean
                // or long keeps its value.
                if (!Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() && Modifier.isFinal(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                if (Modifier.isFinal(f.getModifiers())) {
                    if (f.get(null) instanceof Collection) {
                        ((Collection<?>) f.get(null)).clear();
                    }
                } else if (!f.getType().isPrimitive()) {
                    f.set(null, null);
                } else if (f.getType() == int.class) {
                    f.setInt(null, 0);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
