/*
 * Drives LargeDownloadManager against frames queued on AVAPIs channels and control messages
 * recorded by Camera, and checks what reaches a LargeDownloadListener. A single download on a
 * fixed channel passes frames straight to the listener. A multi download takes path pairs from
 * mRequestQuene, sends a request and waits for a reply naming a channel. It then writes the frame
 * payloads to the local file. The tests poll because the manager works off the test thread, and
 * each one ends with stopDownload, which also decides whether a partial file is kept.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LargeDownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records what the manager tells its listener, as text. */
    static class Heard implements LargeDownloadListener {
        /**
         * The manager adds events while the test thread reads and compares the list, so a
         * copy-on-write list is used.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        public void getDownload(byte[] buffer, int length, boolean started, boolean ended, int seq) {
            // started is not recorded; seq is logged as total because in these tests it carries
            // the download size in bytes, 500 KB giving 512000.
            events.add("data " + new String(buffer, 0, length) + " ended=" + ended + " total=" + seq);
        }

        public void getFinish(String absFileName) {
            events.add("finish " + absFileName);
        }

        public void DownloadError() {
            events.add("error");
        }

        public void DownloadError(int errorcode) {
            events.add("error " + errorcode);
        }
    }

    private static byte[] info(int flags, int sizeKb, int start, int end) {
        // Builds a 16-byte frame info block: flags in byte 2, size in kilobytes as a little-endian
        // int in bytes 8 to 11, and the start and end markers in bytes 12 and 13; the manager
        // turns 500 into 500 * 1024 = 512000.
        byte[] i = new byte[16];
        i[2] = (byte) flags;
        System.arraycopy(Packet.intToByteArray_Little(sizeKb), 0, i, 8, 4);
        i[12] = (byte) start;
        i[13] = (byte) end;
        return i;
    }

    private static void waitFor(List<String> events, String last) throws InterruptedException {
        // Polls at most 200 times at 25 ms, about five seconds, then fails with the whole event
        // list in the message.
        for (int i = 0; i < 200 && !events.contains(last); i++) Thread.sleep(25);
        assertTrue(events + " lacks " + last, events.contains(last));
    }

    @Test
    public void singleDownloadHandsEachFrameWithTheTotalSize() throws Exception {
        Camera camera = new Camera();
        camera.connect("UID-SINGLE");
        AVAPIs.queueFrame(5, "abc".getBytes(), info(0, 500, 0, 0));
        AVAPIs.queueFrame(5, "de".getBytes(), info(1, 500, 0, 0));
        // This frame comes after the one with flag bit 0 set, which marks the end, so it must
        // never be delivered.
        AVAPIs.queueFrame(5, "after".getBytes(), info(0, 500, 0, 0));
        LargeDownloadManager manager = new LargeDownloadManager(camera, 5);
        Heard heard = new Heard();

        manager.startDownload(5, heard, "pwd");

        waitFor(heard.events, "data de ended=true total=512000");
        // The extra half second gives any frame after the ending one time to show up, so the exact
        // list proves that delivery stopped at "de".
        Thread.sleep(500);
        // Before any data, the listener first hears DownloadError(int) with 0.
        assertEquals(List.of("error 0", "data abc ended=false total=512000", "data de ended=true total=512000"),
                heard.events);
        manager.stopDownload();
    }

    @Test
    public void failedClientStartReachesTheListenerAsItsIndex() throws Exception {
        // Without connect the camera has no session, so starting the client fails and
        // AV_ER_INVALID_SID is passed to DownloadError(int) after the initial 0.
        Camera camera = new Camera(); // never connected: no session
        LargeDownloadManager manager = new LargeDownloadManager(camera, 6);
        Heard heard = new Heard();

        manager.startDownload(6, heard, "pwd");

        waitFor(heard.events, "error " + AVAPIs.AV_ER_INVALID_SID);
        assertEquals("error 0", heard.events.get(0));
        manager.stopDownload();
    }

    /** Answers the download request until the manager says it is ready to receive. */
    private static void answerDownload(Camera camera, int channel) throws InterruptedException {
        // The reply carries the channel number as a little-endian int at offset 4; the other bytes
        // stay zero.
        byte[] resp = new byte[12];
        System.arraycopy(Packet.intToByteArray_Little(channel), 0, resp, 4, 4);
        // Replies only once request 0x7F000004 is in camera.sent, and keeps replying until the
        // manager sends 0x7F000002, for about five seconds at most.
        for (int i = 0; i < 200 && camera.sent.stream().noneMatch(c -> c.type == 0x7F000002); i++) {
            if (camera.sent.stream().anyMatch(c -> c.type == 0x7F000004)) camera.replyIOCtrl(0, 0x7F000005, resp);
            Thread.sleep(25);
        }
    }

    @Test
    public void queuedDownloadWritesTheFileFromStartToEnd() throws Exception {
        Camera camera = new Camera();
        camera.connect("UID-MULTI");
        // Registers pw7 for this camera's session; startMultiDownload is given the same password
        // below.
        AVAPIs.setPassword(camera.getMSID(), "pw7");
        // The start frame carries a 72-byte block that begins with the remote path, ahead of the
        // payload; only the 5 bytes after offset 72 land in the file.
        byte[] first = new byte[72 + 5];
        System.arraycopy("/sd/a.mp4".getBytes(), 0, first, 0, 9);
        System.arraycopy("hello".getBytes(), 0, first, 72, 5);
        // A frame without the start marker arrives before the start frame and must be skipped,
        // since the file ends up holding only "hello world".
        AVAPIs.queueFrame(7, "stale".getBytes(), info(0, 1, 0, 0));
        AVAPIs.queueFrame(7, first, info(0, 1, 1, 0));
        AVAPIs.queueFrame(7, " world".getBytes(), info(0, 1, 0, 1));
        File store = new File(tmp.getRoot(), "a.mp4");
        LargeDownloadManager manager = new LargeDownloadManager(camera, 0);
        Heard heard = new Heard();

        // mRequestQuene pairs the remote path with the local file path, and startMultiDownload
        // works through these pairs.
        manager.mRequestQuene.Enqueue("/sd/a.mp4", store.getPath());
        manager.startMultiDownload(heard, "pw7");
        answerDownload(camera, 7);

        waitFor(heard.events, "finish /sd/a.mp4");
        Camera.IOCtrl req = camera.sent.get(0);
        assertEquals(0x7F000004, req.type);
        // The request carries the remote path from offset 4, which is 9 bytes for "/sd/a.mp4".
        assertArrayEquals("/sd/a.mp4".getBytes(), java.util.Arrays.copyOfRange(req.data, 4, 13));
        assertEquals("hello world", new String(Files.readAllBytes(store.toPath())));
        // A frame queued after the finish must not be readable once stopDownload returns, and the
        // finished file must be kept.
        AVAPIs.queueFrame(7, "x".getBytes(), info(0, 1, 1, 1));
        manager.stopDownload();
        assertEquals(AVAPIs.AV_ER_DATA_NOREADY, AVAPIs.avRecvFrameData2(7, new byte[9], 9, new int[1], new int[1], new byte[16], 16, new int[1], new int[1]));
        assertTrue(store.exists());
    }

    @Test
    public void stoppingBeforeTheEndDeletesThePartialFile() throws Exception {
        Camera camera = new Camera();
        camera.connect("UID-STOP");
        byte[] first = new byte[72 + 4];
        AVAPIs.queueFrame(8, first, info(0, 1, 1, 0));
        File store = new File(tmp.getRoot(), "b.mp4");
        LargeDownloadManager manager = new LargeDownloadManager(camera, 0);

        manager.mRequestQuene.Enqueue("/sd/b.mp4", store.getPath());
        manager.startMultiDownload(new Heard(), "pwd");
        answerDownload(camera, 8);
        // The 4 payload bytes after the 72-byte block are written before any end marker arrives,
        // so the file holds exactly 4 bytes while the download is still open.
        for (int i = 0; i < 200 && store.length() < 4; i++) Thread.sleep(25);
        assertEquals(4, store.length());

        manager.stopDownload();
        // Stopping before an end frame arrives removes the partial file.
        assertFalse(store.exists());
    }

    @Test
    public void refusedAndUnwritableFilesAreNotShownAsDone() throws Exception {
        Camera camera = new Camera() { // answers at once, refusing "x"
            @Override
            public void sendIOCtrl(int avChannel, int type, byte[] data) {
                super.sendIOCtrl(avChannel, type, data);
                // The reply names channel 9 at offset 4 and puts 1 in byte 8 when the first byte
                // of the requested path, data[4], is 'x', which refuses that file.
                byte[] resp = {0, 0, 0, 0, 9, 0, 0, 0, (byte) (data[4] == 'x' ? 1 : 0)};
                if (type == 0x7F000004) replyIOCtrl(0, 0x7F000005, resp);
            }
        };
        camera.connect("UID-FAST");
        AVAPIs.queueFrame(9, new byte[73], info(0, 1, 1, 1));
        LargeDownloadManager manager = new LargeDownloadManager(camera, 0);
        Heard heard = new Heard();

        manager.mRequestQuene.Enqueue("x", new File(tmp.getRoot(), "x").getPath());
        // The parent folder "no" does not exist, so this local file cannot be created.
        manager.mRequestQuene.Enqueue("y", new File(tmp.getRoot(), "no/y").getPath());
        manager.startMultiDownload(heard, "pwd");

        waitFor(heard.events, "error");
        // Neither entry produces a finish, data or "error 0"; the listener hears the no-argument
        // DownloadError just once.
        assertEquals(List.of("error"), heard.events);
        assertFalse(new File(tmp.getRoot(), "x").exists());
        manager.stopDownload();
    }
}
