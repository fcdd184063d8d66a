/*
 * Tests the bridge's Bluetooth printer and scanner paths against a shadowed adapter with one
 * bonded device. pairDevice names the device P1 and gives it the service UUID in SERIAL. It also
 * routes the socket handed out for that UUID into recorder, so each test can read back the bytes
 * the app wrote. Scanner tests rename the device and feed bytes into the socket's input side to
 * act as a scanner.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class BluetoothTest extends AppTest {
    private static final ParcelUuid SERIAL = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothDevice device;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final List<Integer> pieces = new ArrayList<>();

    /** Records what the app writes to the device's socket, and the length of each array write. */
    private final PipedOutputStream recorder = new PipedOutputStream() {
        @Override
        public void write(int b) {
            printed.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            pieces.add(len);
            printed.write(b, off, len);
        }
    };

    @Before
    public void pairDevice() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
        shadowOf(device).setName("P1");
        shadowOf(device).setUuids(new ParcelUuid[]{SERIAL});
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
        // Installs recorder on the socket that the shadow device hands out for SERIAL, which is
        // where the app's writes land.
        shadowOf(device.createRfcommSocketToServiceRecord(SERIAL.getUuid())).setOutputStream(recorder);
    }

    @Test
    public void printerGetsPrintModeTextAndThreeCarriageReturns() {
        String text = "Factura 12\nTotal: 125,50 lei\n";
        bridge.tiparesteRaportText("P1", text);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The print-mode bytes come first and the three carriage returns last, with the text
        // unchanged between them in the platform's default charset.
        expected.writeBytes(new byte[]{0x1B, 0x21, 0});
        expected.writeBytes(text.getBytes());
        expected.writeBytes(new byte[]{0x0D, 0x0D, 0x0D});
        assertArrayEquals(expected.toByteArray(), printed.toByteArray());
    }

    @Test
    public void sendReportWritesEncodedBytesInPiecesOf500() {
        BluetoothPrinter printer = new BluetoothPrinter(activity, activity.appContext);
        printer.outputStream = recorder;
        // 300 two-byte letters and 400 one-byte ones: 1000 bytes, so the last piece is empty.
        printer.sendReport("\u0103".repeat(300) + "a".repeat(400));
        // The lengths are the 3 print-mode bytes, two full 500-byte pieces and the empty
        // remainder; the trailing 3 bytes are not in this list, so they were not array writes, yet
        // printed counts them.
        assertEquals(List.of(3, 500, 500, 0), pieces);
        assertEquals(3 + 1000 + 3, printed.size());
    }

    @Test
    public void scannerCodesReachThePageWhileConnected() throws Exception {
        shadowOf(device).setName("S1");
        bridge.openBarCodeScan("S1");
        bridge.idBarCodeScan("f1");
        shadowOf(activity.scanner.socket).getInputStreamFeeder().write("123\r\n".getBytes(StandardCharsets.US_ASCII));
        // The code arrives from a reading thread, so this polls up to 100 times at 20 ms, about
        // two seconds, before the final assert.
        for (int i = 0; i < 100 && !"raspBarCodeScan('f1','123')".equals(lastScript()); i++) {
            Thread.sleep(20);
        }
        // The code reaches the page without its \r\n and tagged with the id set by idBarCodeScan.
        assertEquals("raspBarCodeScan('f1','123')", lastScript());
        bridge.ckBarCodeScan("S1");
        assertEquals("raspCkBarCodeScan('1')", lastScript());
        // After closeBarCodeScan the same name answers '0'.
        bridge.closeBarCodeScan();
        bridge.ckBarCodeScan("S1");
        assertEquals("raspCkBarCodeScan('0')", lastScript());
    }

    @Test
    public void droppedScannerLinkAnswersZero() throws Exception {
        PipedInputStream scanner = new PipedInputStream();
        // Points the socket's output into a pipe whose reading end this test can close.
        shadowOf(device.createRfcommSocketToServiceRecord(SERIAL.getUuid())).setOutputStream(new PipedOutputStream(scanner));
        bridge.openBarCodeScan("P1");
        // Closing the reader makes later writes to the socket fail, and ckBarCodeScan then answers
        // '0' even though the link was opened.
        scanner.close();
        bridge.ckBarCodeScan("P1");
        assertEquals("raspCkBarCodeScan('0')", lastScript());
    }

    @Test
    public void deviceWithoutServicesOpensNothing() {
        // With no service UUIDs the device is found by name but has no socket to open, so neither
        // printing nor the scanner starts.
        shadowOf(device).setUuids(null);
        bridge.tiparesteRaportText("P1", "Factura 12");
        bridge.openBarCodeScan("P1");
        assertEquals(0, printed.size());
        assertNull(activity.scanner.socket);
    }

    @Test
    public void unknownNamePrintsNothing() {
        bridge.tiparesteRaportText("P9", "Factura 12");
        bridge.openBarCodeScan("S9");
        assertEquals(0, printed.size());
        // An unknown name leaves the scanner with no device at all.
        assertNull(activity.scanner.device);
    }
}
