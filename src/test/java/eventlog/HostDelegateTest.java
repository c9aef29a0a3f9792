/*
 * Tests how the host client syncs with a live XbioHost. The host's public maps serve as the
 * server's view, and the delegate's SQLite tables serve as the client's queue. initialize waits
 * until the handshake is done and the sync thread idles. syncUntil then keeps waking that thread
 * with notify on the delegate until the host and the tables reach the wanted state. Tests that run
 * a sync step directly hold the delegate lock so the background thread stays out. Shared settings,
 * the server URL and the host's key time are put back in finally blocks.
 */
package eventlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.cyvilix.xbiomobile.XBIOMobile;
import com.cyvilix.xbiomobile.xbio.model.XBIOEvent;
import com.garvito.lmd.CameraDevice;
import com.pelnenor.face.verification.client.NOperationResult;
import com.sun.net.httpserver.HttpServer;

import app.util.HashCodec;

import db.ParamStore;
import faceclient.FaceClientHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import xbiohost.XbioHost;

@RunWith(RobolectricTestRunner.class)
public class HostDelegateTest {

    private static XbioHost host;
    /**
     * Static, and the same object the host reads on every config request, so a test changing it
     * changes what the host serves.
     */
    private static Properties settings;
    private HostDelegate delegate;

    @Before
    public void initialize() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        CameraDevice.install(application);
        if (host == null) {
            settings = XbioHost.loadSettings();
            host = new XbioHost(0, null, settings);
        }
        XBIOMobile.init(application, host.url(), null, "terminal-1");
        delegate = HostDelegate.instance;
        // TIMED_WAITING means the thread is idling between rounds, not halfway through one.
        syncUntil(() -> delegate.handshakeDone && delegate.syncThread.getState() == Thread.State.TIMED_WAITING);
    }

    /** Wakes the host client's thread whenever it idles, until the condition holds. */
    private void syncUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up with a failed assertion after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("host client did not get there", System.currentTimeMillis() < end);
            // notify only wakes a waiting thread. When a round is running, the loop just sleeps 50
            // ms and checks again.
            if (delegate.syncThread.getState() == Thread.State.TIMED_WAITING) {
                synchronized (delegate) {
                    delegate.notify();
                }
            }
            Thread.sleep(50);
        }
    }

    private static long rows(String table) {
        return DatabaseUtils.queryNumEntries(HostDelegate.database, table);
    }

    @Test
    public void handshakeThenEnrolmentEventAndDataReachTheHost() throws Exception {
        String instanceId = ParamStore.getDeviceId(RuntimeEnvironment.getApplication());
        LinkedHashMap<String, String> params = ParamStore.loadParams(HostDelegate.database);
        // The client's stored key time and secret must equal the host's for this instance; the
        // secret is compared as unpadded Base64url.
        assertEquals(host.instances.get(instanceId).keyTime, params.get("t"));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(host.instances.get(instanceId).secret), params.get("sk"));
        // The persisted xbio.sk value must not contain the secret in that plain encoding.
        assertFalse(ParamStore.getParam(HostDelegate.database, "xbio.sk").contains(params.get("sk")));

        CameraDevice device = new CameraDevice();
        device.show(CameraDevice.face(11));
        device.whileRunning(FaceClientHolder.getClient()::startCreateTemplate);
        NOperationResult result = FaceClientHolder.getClient().finishOperation(new byte[] { 1 });
        EventRecorder.saveEvent(RuntimeEnvironment.getApplication(), "terminal-1", XBIOEvent.EVENT_ENROLLMENT, "subject-11", "ref-11", result);

        // Waits for the host to hold the template, exactly one event, a completed session of data
        // type 200 and a completed session for this subject's image.
        syncUntil(() -> host.templates.containsKey("subject-11") && host.events.size() == 1
                && host.dataSessions.values().stream().anyMatch(s -> s.dataType == 200 && s.data != null)
                && host.dataSessions.values().stream().anyMatch(s -> s.recordReference.contains("subject-11") && s.data != null));
        // Once acknowledged, every queued row is deleted from the client tables.
        syncUntil(() -> rows("T_ENROLLMENT") == 0 && rows("T_EVENT") == 0 && rows("T_SYNCSESSION") == 0 && rows("T_SYNCDATA") == 0);
        assertArrayEquals(result.getTemplate(), host.templates.get("subject-11"));
        assertEquals("subject-11", host.events.get(0).get("subjectId"));
        assertEquals(0, rows("T_TEMPLATECACHE"));
        XbioHost.DataSession image = host.dataSessions.values().stream().filter(s -> s.recordReference.contains("subject-11")).findFirst().get();
        // The image sent is the capture's getImageJpeg2K bytes, unchanged.
        assertArrayEquals(result.getImageJpeg2K(), image.data);
    }

    private String answerHandshake(String payload) throws Exception {
        // Port 0 picks a free loopback port. Every request is answered with rc 8000 and the given
        // payload.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"rc\":8000,\"msg\":\"OK\",\"payload\":" + payload + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void handshakeFailsOnAWrongCheckValueOrWithoutTheHostKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        // A fresh EC public key acts as the host key, paired with a check value the test supplies
        // rather than one derived from a key agreement.
        String hostKey = Base64.getUrlEncoder().withoutPadding().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
        String storedKey = ParamStore.getParam(HostDelegate.database, "xbio.sk");
        String serverUrl = HostDelegate.serverUrl;
        try {
            HostDelegate.serverUrl = answerHandshake("{\"cd\":\"" + hostKey + "\",\"cv\":\"AAAAAAAAAAAAAAAAAAAAAA\",\"t\":\"1\"}");
            assertFalse(delegate.handshake());
            // The same answer without cd must also fail the handshake.
            HostDelegate.serverUrl = answerHandshake("{\"cv\":\"AAAAAAAAAAAAAAAAAAAAAA\",\"t\":\"1\"}");
            assertFalse(delegate.handshake());
        } finally {
            HostDelegate.serverUrl = serverUrl;
        }
        // Neither failed handshake may replace the stored key.
        assertEquals(storedKey, ParamStore.getParam(HostDelegate.database, "xbio.sk"));
    }

    @Test
    public void configIsAppliedAndAMissingSettingFailsIt() {
        settings.setProperty("enrollment.quality.threshold", "61");
        try {
            // fetchConfig pulls the changed value from the host and applies it to the client's
            // quality threshold. The threshold is then put back to 50, the value the other tests
            // expect.
            assertTrue(delegate.fetchConfig("enrollment"));
            assertEquals(61, FaceClientHolder.getClient().getQualityThreshold());
        } finally {
            settings.setProperty("enrollment.quality.threshold", "50");
        }

        String missing = "verification.matching.threshold";
        // The setting is removed from both the host and the client's stored T_SPARAM, so neither
        // can supply it.
        String value = (String) settings.remove(missing);
        try {
            HostDelegate.database.delete("T_SPARAM", "p = ?", new String[] { missing });
            assertFalse(delegate.fetchConfig("verification"));
        } finally {
            settings.setProperty(missing, value);
        }
        // With the setting back, the same fetch succeeds again.
        assertTrue(delegate.fetchConfig("verification"));
    }

    @Test
    public void templateIsFetchedUnderTheCurrentKeyTimeOnly() {
        String instanceId = ParamStore.getDeviceId(RuntimeEnvironment.getApplication());
        byte[] template = { 5, 6, 7, 8, 9 };
        host.templates.put("subject-12", template);
        assertArrayEquals(template, delegate.fetchTemplate("subject-12"));
        assertNull(delegate.fetchTemplate("subject-unknown"));

        XbioHost.Instance instance = host.instances.get(instanceId);
        String keyTime = instance.keyTime;
        // The host answers with the renewed key time, which no longer matches the client's, so the
        // template must be refused.
        instance.keyTime = "renewed";
        try {
            assertNull(delegate.fetchTemplate("subject-12"));
        } finally {
            instance.keyTime = keyTime;
        }
    }

    @Test
    public void blockTheHostDoesNotAcknowledgeStaysQueuedForTheNextRound() throws Exception {
        // One block plus 100 bytes gives two blocks: a full one at position 0 and 100 bytes at
        // position 1. The fixed seed makes the data repeatable.
        byte[] data = new byte[delegate.syncBlockSize + 100];
        new java.util.Random(3).nextBytes(data);
        // Holding the delegate lock keeps the sync thread from syncing between enqueue, corruption
        // and the direct sync.
        synchronized (delegate) {
            delegate.enqueueSyncData("{\"subjectId\":\"subject-13\"}", 100, data);
            ContentValues corrupt = new ContentValues();
            // A wrong checksum makes the host reject block 1, so it stays unsynced and its session
            // stays open.
            corrupt.put("data_chksum", "0000");
            HostDelegate.database.update("T_SYNCDATA", corrupt, "position = 1", null);
            delegate.syncDataSessions();
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(HostDelegate.database, "T_SYNCDATA", "sync_ts is null"));
        assertEquals(1, DatabaseUtils.queryNumEntries(HostDelegate.database, "T_SYNCSESSION", "completion_ts is null"));

        ContentValues repaired = new ContentValues();
        // The SHA-256 of the last 100 bytes is the correct checksum for block 1, so the next
        // background round can complete the session.
        repaired.put("data_chksum", HashCodec.sha256HexRange(data, delegate.syncBlockSize, 100));
        HostDelegate.database.update("T_SYNCDATA", repaired, "position = 1", null);
        syncUntil(() -> rows("T_SYNCSESSION") == 0);
        assertTrue(host.dataSessions.values().stream().anyMatch(s -> java.util.Arrays.equals(data, s.data)));
    }

    @Test
    public void eventsSharingSourceAndTimeAreAllSentAndTheRoundGoesOn() {
        int sent = host.events.size();
        synchronized (delegate) {
            // Both events share source, timestamp and subject but differ in id and type. Both must
            // be sent and deleted in one round.
            for (int type : new int[] { XBIOEvent.EVENT_ENROLLMENT, XBIOEvent.EVENT_VERIFICATION }) {
                ContentValues event = new ContentValues();
                event.put("id", "event-" + type);
                event.put("source", "terminal-1");
                event.put("event_ts", "2026-12-13T05:00:00.000Z");
                event.put("event_type", type);
                event.put("subject_id", "subject-14");
                HostDelegate.database.insert("T_EVENT", null, event);
            }
            delegate.syncEvents();
        }
        assertEquals(sent + 2, host.events.size());
        assertEquals(0, rows("T_EVENT"));
        // Removes these events so tests that count host events, such as the enrolment test, are
        // not affected whatever the order.
        host.events.removeIf(event -> "subject-14".equals(event.get("subjectId")));
    }

    @Test
    public void aStoredKeyThatNoLongerDecryptsFailsTheFetchNotTheHostClient() {
        String created = ParamStore.getParam(HostDelegate.database, "xbiomobile.id.creationTime");
        ContentValues enrolment = new ContentValues();
        enrolment.put("subject_id", "subject-15");
        synchronized (delegate) {
            HostDelegate.database.insert("T_ENROLLMENT", null, enrolment);
            // Changing the stored creation time makes the stored key fail to decrypt. The fetch
            // must then return null, and the enrolment sync must return without throwing.
            ParamStore.putParam(HostDelegate.database, "xbiomobile.id.creationTime", "1999-01-01 00:00:00.000");
            try {
                assertNull(delegate.fetchTemplate("subject-12"));
                delegate.syncEnrollments();
            } finally {
                // The creation time and the extra enrolment row are restored and removed so later
                // tests see the original key.
                ParamStore.putParam(HostDelegate.database, "xbiomobile.id.creationTime", created);
                HostDelegate.database.delete("T_ENROLLMENT", "subject_id = ?", new String[] { "subject-15" });
            }
        }
    }
}
