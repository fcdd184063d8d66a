/*
 * Holds one Bluetooth RFCOMM link to a bonded device, used both to send text reports to a printer
 * and to read codes from a scanner. The expected order is findPrinter, which sets device, then
 * openConnection, which creates and connects socket, opens both streams and starts the listener
 * thread, then sendReport and finally closeConnection. State passes between these calls through
 * the public fields, so callers check device and socket between steps. The listener thread shares
 * buffer, bytesRead and stopWorker with startListening and closeConnection, and reads scannerId
 * each time it posts a code.
 */
package app.bridge;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

import ro.nexuserp.phone.MainActivity;

public final class BluetoothPrinter {
    public final Activity activity;
    public final Context context;

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothSocket socket;
    public BluetoothDevice device;
    public OutputStream outputStream;
    public InputStream inputStream;
    /**
     * Holds the scanner code being read; it is 1024 bytes once startListening runs, and bytesRead
     * counts the filled bytes, going back to 0 after each code is posted.
     */
    public byte[] buffer;
    /**
     * Volatile because closeConnection sets it on the caller's thread while the listener thread
     * polls it.
     */
    public volatile boolean stopWorker;
    public int bytesRead;
    public String scannerId;

    public BluetoothPrinter(MainActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    public final void findPrinter(String numeImprimanta) {
        Log.d("DEMOTEST", "findBT: numeImprimanta: " + numeImprimanta);

        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Toast.makeText(context, "Nu exista un adaptor bluetooth disponibil :(", Toast.LENGTH_SHORT).show();
                return;
            }

            // startActivityForResult returns at once, so the search below goes on without waiting
            // for the user to turn Bluetooth on, and the request is only made when context is
            // itself an Activity.
            if (!bluetoothAdapter.isEnabled())
            {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (context instanceof Activity) // Check if context was passed
                    ((Activity) context).startActivityForResult(enableBluetooth, 0);
            }

            // On API level S and later, a missing BLUETOOTH_CONNECT grant triggers a request for
            // both permissions with request code 2 and leaves device unchanged, so the caller has
            // to call again once they are granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
                    }, 2);

                    return;
                }
            }

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice pairedDevice : pairedDevices) {
                    Log.d("DEMOTEST", "findBT: Imprimanta: " + pairedDevice.getName());
                    // Exact, case-sensitive match, and the first bonded device with that name
                    // wins. If none matches, device keeps its earlier value, which is null on a
                    // new instance.
                    if (pairedDevice.getName().equals(numeImprimanta)) {
                        Toast.makeText(context, "Adaptor bluetooth disponibil :) ", Toast.LENGTH_LONG).show();
                        device = pairedDevice;
                        Log.d("DEMOTEST", "findBT: Imprimanta gasita: " + device.getName());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DEMOTEST", "findBT: Exception: " + e.getMessage());
        }
    }

    public final void openConnection() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
                    }, 2);

                    return;
                }
            }

            // Uses the first service UUID the device advertises. A null or empty UUID array
            // throws, and the catch below shows the toast and returns before socket is replaced.
            UUID uuid = device.getUuids()[0].getUuid();
            socket = device.createRfcommSocketToServiceRecord(uuid);
            Log.d("DEMOTEST", "openBT: socket created: " + socket.toString());
        } catch (Exception e) {
            Toast.makeText(context, "Error creating socket", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            Log.d("DEMOTEST", "openBT: Error creating socket: " + e.getMessage());
            return;
        }

        try {
            // connect blocks until the link is up or fails. On failure socket stays assigned but
            // unconnected, the streams keep their earlier values and startListening is not
            // reached.
            socket.connect();
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            startListening();
            Toast.makeText(context, "Bluetooth deschis :)", Toast.LENGTH_SHORT).show();
            Log.d("DEMOTEST", "openBT: socket connected: " + socket.toString());
        } catch (IOException e) {
            Toast.makeText(context, "Imprimanta nu este conectata :(", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            Log.d("DEMOTEST", "openBT: Imprimanta nu este conectata: " + e.getMessage());
        }
    }

    public final void sendReport(String txtRaport) {
        try {
            byte[] sendData;
            sendData = new byte[3];

            sendData[0] = 0x1B; // ESC Tag
            sendData[1] = 0x21; // '!' select print mode
            sendData[2] = 0; // None
            outputStream.write(sendData);

            // txtLen counts bytes in the platform default charset, so a character encoded as two
            // bytes counts twice.
            int maxLimit = 500, index = 0, jEnd, txtLen = txtRaport.getBytes().length;

            Toast.makeText(context, "Raportul este transmis (" + String.valueOf(txtLen) + ")...", Toast.LENGTH_SHORT).show();
            Log.d("DEMOTEST", "sendData: Raportul este transmis txtLen: " + String.valueOf(txtLen));

            // Writes 500-byte chunks with a 100 ms pause after each. For 1234 bytes, i runs 0 to 2
            // and writes [0,500), [500,1000) and [1000,1234); for exactly 1000 bytes a third pass
            // writes zero bytes.
            for (int i = 0; i <= (txtLen / maxLimit); i++)
            {
                index = (i * maxLimit);
                jEnd = (i + 1) * maxLimit;
                if (jEnd > txtLen) jEnd = txtLen;

                Log.d("DEMOTEST", "sendData: i: " + String.valueOf(i) + " Start: " + String.valueOf(index) + " End:" + String.valueOf(jEnd) + " Dif:" + String.valueOf(jEnd - index));

                outputStream.write(txtRaport.getBytes(), index, (jEnd - index));
                outputStream.flush();

                Thread.sleep(100);
            }

            // Three carriage returns end the report. The catch also takes the InterruptedException
            // that Thread.sleep can throw.
            outputStream.write(0x0D);
            outputStream.write(0x0D);
            outputStream.write(0x0D);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DEMOTEST", "sendData: Exception: " + e.getMessage());
        }
    }

    public final void closeConnection() {
        try {
            // stopWorker goes first so the listener loop exits after its current read. Closing the
            // streams and socket makes a read blocked in listen fail with an IOException, which
            // ends that thread.
            stopWorker = true;
            if (outputStream != null) outputStream.close();
            if (inputStream != null) inputStream.close();
            socket.close();
            Toast.makeText(context, "Bluetooth \u00cenchis", Toast.LENGTH_SHORT).show();
            Log.d("DEMOTEST", "closeBT: Bluetooth \u00cenchis");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DEMOTEST", "closeBT: Exception: " + e.getMessage());
        }
    }

    public final void startListening() {
        try {
            // The Handler binds to the calling thread's Looper, so the page callbacks from listen
            // run on that thread. On a thread without a Looper this line throws, and the catch
            // logs it.
            final Handler _handler = new Handler();
            stopWorker = false;
            bytesRead = 0;
            buffer = new byte[1024];
            Thread thread  = new Thread(() -> listen(_handler));
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("DEMOTEST", "beginListenForData: Exception: " + e.getMessage());
        }
    }

    /**
     * Reads the scanner until stopWorker is set or the stream ends. Each non-empty code ended by
     * CR or LF goes to the page as raspBarCodeScan('scannerId','code').
     */
    public final void listen(Handler handler) {
        try {
            while (!stopWorker) {
                int b = inputStream.read();
                if (b == -1) {
                    return;
                }
                // A CR LF pair yields one code: the second terminator finds bytesRead at 0 and is
                // skipped, as are blank lines.
                if (b == 0x0D || b == 0x0A) {
                    if (bytesRead > 0) {
                        final String code = new String(buffer, 0, bytesRead, "UTF-8");
                        bytesRead = 0;
                        handler.post(() -> ((MainActivity) activity).evaluateJs("raspBarCodeScan('" + scannerId + "','" + code + "')"));
                    }
                } else if (bytesRead < buffer.length) {
                    buffer[bytesRead++] = (byte) b;
                }
            }
        } catch (IOException e) {
            Log.d("DEMOTEST", "beginListenForData: " + e.getMessage());
        }
    }
}
