/*
 * Runs two ParadiseWifiDirectMesh instances on one Robolectric context and collects each one's
 * peer reports as code|vector lines. In the first test both start, then only the client is told
 * through the P2P shadow that it joined a group owned by loopback, and the test polls until each
 * side has reported the other. The second test connects to the owner's port 8771 as a raw client
 * to check that some lines give no peer. The lists are copy-on-write because the test thread reads
 * them while other threads may add to them.
 */
package com.lanmezo.paradise.mesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ParadiseWifiDirectMeshTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> ownerPeers = new CopyOnWriteArrayList<>();
    private final List<String> clientPeers = new CopyOnWriteArrayList<>();
    /**
     * JUnit builds a new test instance for each test, so every test gets fresh meshes and lists.
     */
    private final ParadiseWifiDirectMesh owner = mesh(ownerPeers);
    private final ParadiseWifiDirectMesh client = mesh(clientPeers);

    @After
    public void stop() {
        owner.stop();
        client.stop();
    }

    @Test
    public void aClientOfTheGroupExchangesLinesWithTheOwner() throws Exception {
        owner.start("AAAA1111", "dmVjQQ==");
        client.start("BBBB2222", "dmVjQg==");

        // Only the client's channel learns that this device joined a formed group whose owner is 127.0.0.1.
        Field channel = ParadiseWifiDirectMesh.class.getDeclaredField("channel");
        // The shadow keys connection info by Channel, so the client's own channel field is read
        // reflectively.
        channel.setAccessible(true);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        shadowOf(context.getSystemService(WifiP2pManager.class)).setConnectionInfo((WifiP2pManager.Channel) channel.get(client), info);
        // The broadcast is delivered on the main looper, so idle runs the receivers before polling
        // starts.
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        for (long end = System.currentTimeMillis() + 5000; clientPeers.isEmpty() || ownerPeers.isEmpty(); Thread.sleep(5)) {
            assertTrue("no exchange", System.currentTimeMillis() < end);
        }
        assertEquals(List.of("AAAA1111|dmVjQQ=="), clientPeers);
        assertEquals(List.of("BBBB2222|dmVjQg=="), ownerPeers);
    }

    @Test
    public void shortCodesAndOverlongLinesGiveNoPeer() throws Exception {
        owner.start("AAAA1111", "dmVjQQ==");
        // SHORT12 has a seven-character code, one short of eight, and the second line follows an
        // eight-character code with 40,000 characters.
        for (String line : List.of("SHORT12|dmVj", "CCCC3333|" + "v".repeat(40000))) {
            try (Socket socket = connect()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                assertEquals("AAAA1111|dmVjQQ==", in.readLine());
                // The owner may close while the 40,000 characters are still being written, which
                // shows up as an IOException that the test accepts.
                try {
                    socket.getOutputStream().write((line + "\n").getBytes());
                    while (in.read() != -1) { } // until the owner has handled the line and closed
                } catch (IOException closedBeforeTheEnd) { }
            }
        }
        assertEquals(List.of(), ownerPeers);
    }

    private ParadiseWifiDirectMesh mesh(List<String> peers) {
        return new ParadiseWifiDirectMesh(context, (code, vector) -> {
            peers.add(code + "|" + vector);
            return null;
        });
    }

    static Socket connect() throws Exception {
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            try {
                return new Socket("127.0.0.1", 8771);
            } catch (IOException notListeningYet) {
                assertTrue("nothing listens on 8771", System.currentTimeMillis() < end);
            }
        }
    }
}
