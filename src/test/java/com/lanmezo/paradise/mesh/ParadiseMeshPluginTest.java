/*
 * Exercises the ParadiseMesh plugin through WebApp's bridge calls, with Robolectric's Bluetooth
 * adapter switched on before each test and stopAll called after it. Advertising is checked on
 * three paths: the code in the BLE advertiser's manufacturer data under id 20296, a line read from
 * the Wi-Fi Direct socket on port 8771, and a second ParadiseNearbyMesh in this process that the
 * Nearby stub links to the plugin's own. Scanning is fed with scan results that scanned builds,
 * and grantBle supplies the permissions.
 */
package com.lanmezo.paradise.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import com.lanmezo.paradise.WebApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParadiseMeshPluginTest {

    private WebApp app;
    private BluetoothAdapter adapter;

    @Before
    public void startApp() throws Exception {
        app = new WebApp();
        adapter = app.activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void stopAll() throws Exception {
        app.call("stopAll", "{}");
    }

    @Test
    public void startAdvertisingSendsTheCodeOverBleAndWifiDirect() throws Exception {
        grantBle();
        assertTrue(app.call("startAdvertising", "{\"code\":\"ABCD1234\",\"vectorB64\":\"dmVj\"}").getBoolean("success"));
        // BLE carries only the code, as ASCII bytes, and the vector goes over Wi-Fi Direct, where
        // connect retries until something listens on 8771.
        assertArrayEquals("ABCD1234".getBytes(StandardCharsets.US_ASCII), shadowOf(adapter.getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getManufacturerSpecificData().get(20296));
        try (Socket wifiDirect = ParadiseWifiDirectMeshTest.connect()) {
            assertEquals("ABCD1234|dmVj", new BufferedReader(new InputStreamReader(wifiDirect.getInputStream())).readLine());
        }
    }

    @Test
    public void startAdvertisingRejectsWithoutCodeOrBluetooth() throws Exception {
        // Rejections come back under error.message rather than as a success answer.
        assertEquals("code required", app.call("startAdvertising", "{}").getJSONObject("error").getString("message"));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("no bluetooth", app.call("startAdvertising", "{\"code\":\"ABCD1234\"}").getJSONObject("error").getString("message"));
    }

    @Test
    public void nearbyPeersReachTheWebApp() throws Exception {
        // The listener is registered first, so the peer event raised once the two meshes meet is
        // not missed.
        String peers = app.listen("peer");
        app.call("startAdvertising", "{\"code\":\"AAAA1111\",\"vectorB64\":\"dmVjQQ==\"}");
        List<String> found = new ArrayList<>();
        ParadiseNearbyMesh other = new ParadiseNearbyMesh(app.activity, (code, vector) -> {
            found.add(code + "|" + vector);
            return null;
        });
        // The two meshes reach each other through the Nearby stub, which joins every client in
        // this process.
        other.start("BBBB2222", "dmVjQg==");

        // await keeps pumping the main looper, which is where the stub delivers its callbacks.
        String peer = app.await(peers).getString("data");
        other.stop();
        // The data field is compared as JSON text, so key order matters; via names the path the
        // peer came by.
        assertEquals("{\"code\":\"BBBB2222\",\"vectorB64\":\"dmVjQg==\",\"via\":\"nearby\"}", peer);
        assertEquals(List.of("AAAA1111|dmVjQQ=="), found);
    }

    @Test
    public void scanResultsWithCodesOfEightOrMoreReachTheWebApp() throws Exception {
        String peers = app.listen("peer");
        // PEER5 has five characters and is dropped, while PEER5678 has eight and comes through;
        // both are queued before scanning starts.
        scanned("PEER5");
        scanned("PEER5678");
        app.call("startScanning", "{}");

        List<JSONObject> events = app.messages(peers);
        assertEquals(1, events.size());
        // proximity is the RSSI of -60 that scanned gives, and a BLE peer has no vectorB64.
        assertEquals("{\"code\":\"PEER5678\",\"via\":\"ble\",\"proximity\":-60}", events.get(0).getString("data"));
    }

    @Test
    public void stopAllStopsAdvertisingAndScanning() throws Exception {
        grantBle();
        app.call("startAdvertising", "{\"code\":\"ABCD1234\"}");
        app.call("startScanning", "{}");

        assertTrue(app.call("stopAll", "{}").getBoolean("success"));
        // A count of 0 means the advertisement was withdrawn, and no scan callback stays
        // registered.
        assertEquals(0, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void capabilitiesFollowTheDevice() throws Exception {
        // wifiDirect follows the package manager's feature flag, ble follows whether the adapter
        // is on, and nearby and ultrasound are true here.
        boolean wifiDirect = app.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
        assertEquals("{\"ble\":true,\"nearby\":true,\"wifiDirect\":" + wifiDirect + ",\"ultrasound\":true}",
                app.call("capabilities", "{}").getString("data"));
        shadowOf(adapter).setEnabled(false);
        assertFalse(app.call("capabilities", "{}").getJSONObject("data").getBoolean("ble"));
    }

    @Test
    public void checkPermissionsReportsTheBleAlias() throws Exception {
        // The ble alias reads prompt until the four permissions in grantBle are granted.
        assertEquals("prompt", app.call("checkPermissions", "{}").getJSONObject("data").getString("ble"));
        grantBle();
        assertEquals("granted", app.call("checkPermissions", "{}").getJSONObject("data").getString("ble"));
    }

    private void grantBle() {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void scanned(String code) {
        // One AD structure: its length, type 0xFF (manufacturer data), id 20296 little-endian ("HO"), the code.
        byte[] record = ("\0\u00ffHO" + code).getBytes(StandardCharsets.ISO_8859_1);
        // The length byte counts everything after itself: for PEER5678 the record is 12 bytes, so
        // it becomes 11, and ISO-8859-1 keeps the 0xFF type as one byte.
        record[0] = (byte) (record.length - 1);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0));
    }
}
