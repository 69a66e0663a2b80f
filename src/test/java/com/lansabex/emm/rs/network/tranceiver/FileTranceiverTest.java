/*
 * Runs file transfers between the service and a RelayStub over a loopback session under
 * Robolectric. setUp maps external storage and its Download folder onto the shadowed storage root
 * and reports plenty of free space. It then starts the service against the relay and records two
 * success broadcasts. Each test calls startSession first, and explorer tests then open
 * FileExplorerActivity through the relay's "files" command, bound to that same service's binder.
 * Waits poll the main looper, because the relay and send threads run on their own while the
 * service posts results to the main thread. tearDown ends the session.
 */
package com.lansabex.emm.rs.network.tranceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.activity.FileExplorerActivity;
import com.lansabex.emm.rs.activity.view.FileListItem;
import com.lansabex.emm.rs.activity.view.FileListViewAdapter;
import com.lansabex.emm.rs.common.ERSConfig;
import com.lansabex.emm.rs.common.ERSConstants.FileTransferState;
import com.lansabex.emm.rs.common.ERSConstants.ServiceState;
import com.lansabex.emm.rs.crypto.CryptoManager;
import com.lansabex.emm.rs.filemanager.FileSender;
import com.lansabex.emm.rs.network.LoopbackSession;
import com.lansabex.emm.rs.network.packet.RecvPacket;
import com.lansabex.emm.rs.service.ERSService;
import com.lansabex.emm.rs.util.BroadcastUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import relay.RelayStub;

/** Files between the device and the relay stand-in (playing the helper) during a session. */
@RunWith(RobolectricTestRunner.class)
public class FileTranceiverTest
{
    /**
     * Prefix of every intent action the test sends or listens for; the recorder strips it, so
     * broadcasts holds bare names such as FILE_TRANSMISSION_SUCCESS.
     */
    static final String ACTION = "com.lansabex.emm.rs.intent.action.";

    RelayStub relay;
    ERSService service;
    File root, downloads;
    /**
     * Both lists are read by polling loops on the test thread while entries are added elsewhere; a
     * copy-on-write list lets contains, frequency and subList iterate without
     * ConcurrentModificationException.
     */
    final List<String> callbacks = new CopyOnWriteArrayList<>();
    final List<String> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the action's suffix after ACTION. Tests compare against those bare names and
     * count them, for example Collections.frequency(..., "FILE_TRANSMISSION_SUCCESS") == 2.
     */
    final BroadcastUtil.IBroadcastReceiver recorder = (context, intent) ->
    {
        broadcasts.add(intent.getAction().substring(ACTION.length()));
        return null;
    };

    @Before
    public void setUp() throws Exception
    {
        root = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath()); // Download below the storage root, as on a device
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Total, free and available blocks are all 100000, so receive-side space checks pass. The
        // download test later drops these to 1, 0, 0 to force a refusal, then restores them.
        ShadowStatFs.registerStats(root, 100000, 100000, 100000);

        // A fresh temp directory per test, so relay.saveDir holds only this test's received files
        // and frames.
        relay = new RelayStub(0, Files.createTempDirectory("relay").toFile());
        relay.heartbeatMs = 500;
        service = LoopbackSession.service(relay, callbacks);
        // Only these two actions are recorded, so a check like broadcasts.size() == 1 counts
        // successes and nothing else.
        BroadcastUtil.registerLocal(service, recorder, ACTION + "FILE_TRANSMISSION_SUCCESS", ACTION + "ALL_FILE_TRANSMISSION_SUCCESS");
    }

    @After
    public void tearDown() throws Exception
    {
        LoopbackSession.end(relay, service); // its onDestroy unregisters the recorder
    }

    /**
     * Runs only tasks already due on the main looper and does not advance its clock; tap and
     * longPress use idleFor for delayed work.
     */
    void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 15 s of wall time. Each round idles the main looper so posted callbacks run,
     * then sleeps 20 ms so the relay and send threads can progress. The final idle drains whatever
     * the step that met the condition posted.
     */
    void idleUntil(String what, BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * Commands go to the relay before the connection starts, so settings such as "set
     * DOWNPATHLENGTH 30" or "zip on" already hold when the device joins. Start, then wait for the
     * device's type 3 packet, then "join", then CONNECTED; this order is required.
     */
    void startSession(String... relayCommands) throws Exception
    {
        for (String c : relayCommands)
        {
            relay.command(c);
        }
        service.onBroadcastReceive(service, new Intent(ACTION + "START_CONNECTION_SERVICE"));
        assertNotNull("device info", relay.waitFor(3, 10000));
        relay.command("join");
        idleUntil("connected", () -> service.State == ServiceState.CONNECTED);
    }

    /**
     * The content is seeded by size, so reruns write identical bytes. Parent folders are created,
     * so a path like "Docs/a.txt" works on an empty root.
     */
    static File write(File f, int size) throws Exception
    {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return f;
    }

    static byte[] bytes(File f) throws Exception
    {
        return Files.readAllBytes(f.toPath());
    }

    /** The relay's file request opens the explorer as a new task; it binds to the running service. */
    FileExplorerActivity openExplorer() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The relay's "files" command is what makes the service start the explorer.
        relay.command("files");
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity call pops one started intent. Any other activity started
        // earlier is discarded until the explorer's intent turns up.
        idleUntil("explorer started", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(FileExplorerActivity.class.getName()));
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Robolectric performs no real binding; this routes the activity's bindService for
        // ERSService to the running service's binder, so the explorer drives the same session.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ERSService.class), service.binder);
        // Built from the intent the service started, so its extras and flags reach the activity.
        FileExplorerActivity a = Robolectric.buildActivity(FileExplorerActivity.class, started[0]).setup().get();
        idle();
        return a;
    }

    static ListView list(FileExplorerActivity a)
    {
        return a.findViewById(R.id.explorer_lv_file);
    }

    static FileListViewAdapter adapter(FileExplorerActivity a)
    {
        return (FileListViewAdapter) list(a).getAdapter();
    }

    /**
     * Linear search by mName across the adapter. fail throws, so the -1 return is never reached.
     */
    static int pos(FileExplorerActivity a, String name)
    {
        for (int i = 0; i < adapter(a).getCount(); i++)
        {
            if (((FileListItem) adapter(a).getItem(i)).mName.equals(name))
            {
                return i;
            }
        }
        fail(name + " not listed");
        return -1;
    }

    void tap(FileExplorerActivity a, String name)
    {
        int p = pos(a, name);
        // Clicks with a null view, then advances the main looper clock by 100 ms so delayed list
        // and header updates have run before the caller asserts.
        list(a).performItemClick(null, p, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void longPress(FileExplorerActivity a, String name)
    {
        int p = pos(a, name);
        // Calls the long-click listener directly with a null view, the same handler a long press
        // on row p would reach.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, p, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(FileExplorerActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static RecvPacket packet(int type, byte[] data)
    {
        // Header bytes are left zero and the payload sits right after HEADER_SIZE. Only the type
        // and payload length go to RecvPacket; for example, a MAX_DATA_SIZE array becomes one full
        // data packet of zeros.
        byte[] buf = new byte[RecvPacket.HEADER_SIZE + data.length];
        System.arraycopy(data, 0, buf, RecvPacket.HEADER_SIZE, data.length);
        return new RecvPacket(type, buf, data.length);
    }

    /** A file info as the relay would send it (AES with the session key), for names the stand-in never makes. */
    void offer(String name, String fullName, int size) throws Exception
    {
        // Encrypts with the session's current AES key and its IV, so the tranceiver decrypts as it
        // would the relay's type 73. The packet goes straight to onPacket, bypassing the socket.
        CryptoManager c = CryptoManager.getInstance();
        byte[] key = c.getAESKey();
        byte[] json = RelayStub.json("FILENAME", name, "FILEFULLNAME", fullName, "FILESIZE", String.valueOf(size)).getBytes(StandardCharsets.UTF_8);
        service.mConnectionManager.getFileTranceiver().onPacket(packet(73, c.aesEncode(json, key, c.getAESIV(key), CryptoManager.PKCS5Padding)));
    }

    @Test
    public void relayRequestOpensTheExplorerWhichBrowsesAndClosesAtTheRoot() throws Exception
    {
        write(new File(root, "Alpha/a.txt"), 10);
        new File(root, "Empty").mkdirs();
        startSession();
        FileExplorerActivity a = openExplorer();
        // At the root the path header shows only the storage label; each folder entered appends "
        // > name", and back removes it.
        String label = a.getString(R.string.ers_file_internalstorage);
        assertEquals(label, text(a, R.id.explorer_tv_path));

        tap(a, "Alpha");
        assertEquals(label + " > Alpha", text(a, R.id.explorer_tv_path));
        assertEquals("a.txt", ((FileListItem) adapter(a).getItem(0)).mName);
        a.onBackPressed();
        assertEquals(label, text(a, R.id.explorer_tv_path));

        tap(a, "Empty");
        // An empty folder shows the empty-list label, and going back hides it again.
        assertEquals(View.VISIBLE, a.findViewById(R.id.explorer_tv_empty).getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.explorer_tv_empty).getVisibility());

        // At the root, the first back only shows the exit toast; only the second finishes the
        // activity.
        a.onBackPressed();
        idle();
        assertEquals(a.getString(R.string.click_back_to_finish), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void explorerSelectsBeforeItsServiceConnectionArrives() throws Exception
    {
        write(new File(root, "a.txt"), 10);
        // Built without the service's intent or a binder mapping, so selection must work before
        // any service connection exists.
        FileExplorerActivity a = Robolectric.buildActivity(FileExplorerActivity.class).setup().get(); // nothing answers its bind
        longPress(a, "a.txt");
        a.findViewById(R.id.selectallchk_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Select all counts every listed entry, here the one file written at the root.
        assertEquals(String.valueOf(adapter(a).getCount()), text(a, R.id.explorer_tv_count));
    }

    @Test
    public void selectModeCountsSizesAndRefusesTooMuchOrTooLongPaths() throws Exception
    {
        write(new File(root, "Docs/a.txt"), 1000);
        write(new File(root, "Docs/b.txt"), 2000);
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "big.bin"), "rw"))
        {
            // setLength makes a 200 MiB file without writing data; selecting it is refused with
            // the size shown as "200 MB".
            big.setLength(200L * 1024 * 1024);
        }
        String longName = "a-name-longer-than-the-relay-allows.txt";
        write(new File(root, longName), 10);
        // With a 30-character limit, the absolute path of longName is too long. Tapping it shows
        // that path in a toast and a dialog, and leaves nothing selected.
        startSession("set DOWNPATHLENGTH 30");
        FileExplorerActivity a = openExplorer();

        tap(a, "Docs");
        longPress(a, "a.txt");
        assertEquals(View.VISIBLE, a.findViewById(R.id.header2_line).getVisibility());
        assertEquals("1", text(a, R.id.explorer_tv_count));
        // Sizes add per selection: 1000 B, then 1000 + 2000 = 3000 B, which shows as "2.9 KB"
        // (3000 / 1024 ≈ 2.93). Deselecting a.txt leaves 2000 B, shown as "2 KB" (≈ 1.95).
        assertEquals("1,000 B", text(a, R.id.explorer_tv_size));
        tap(a, "b.txt");
        assertEquals("2", text(a, R.id.explorer_tv_count));
        assertEquals("2.9 KB", text(a, R.id.explorer_tv_size));
        tap(a, "a.txt");
        assertEquals("1", text(a, R.id.explorer_tv_count));
        assertEquals("2 KB", text(a, R.id.explorer_tv_size));

        a.findViewById(R.id.selectallchk_layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("2", text(a, R.id.explorer_tv_count));
        // Select all in Docs picks both files and checks the select-all box.
        assertTrue(a.<android.widget.CheckBox>findViewById(R.id.selectallchk).isChecked());

        a.onBackPressed(); // leaves select mode
        a.onBackPressed(); // up to the root
        longPress(a, "big.bin");
        assertEquals(String.format(a.getString(R.string.ers_err_maxselect_filesize), "200 MB"), ShadowToast.getTextOfLatestToast());
        tap(a, longName);
        assertEquals(new File(root, longName).getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, adapter(a).getFileInfo().size());
    }

    @Test
    public void twoSelectedFilesReachTheRelayEqualAndTheSelectionClears() throws Exception
    {
        File one = write(new File(root, "one.bin"), 10000);
        File two = write(new File(root, "two.txt"), 5000);
        startSession();
        FileExplorerActivity a = openExplorer();

        longPress(a, "one.bin");
        tap(a, "two.txt");
        a.findViewById(R.id.filetransbtn).performClick();
        // Type 77 from the device ends the send. The callbacks and the all-success broadcast
        // arrive on the main looper afterwards, hence the separate wait.
        assertNotNull(relay.waitFor(77, 10000));
        idleUntil("send finished", () -> callbacks.contains("onFileSendFinished") && broadcasts.contains("ALL_FILE_TRANSMISSION_SUCCESS"));

        // The relay keeps sent files under saveDir/files by their plain names.
        assertArrayEquals(bytes(one), bytes(new File(relay.saveDir, "files/one.bin")));
        assertArrayEquals(bytes(two), bytes(new File(relay.saveDir, "files/two.txt")));
        assertTrue(callbacks.contains("onFileSendStarted"));
        assertTrue(callbacks.contains("onFileSendProgress:100"));
        // After the send, the adapter's selection is empty, rows are unselected and the transfer
        // button is disabled.
        assertEquals(0, adapter(a).getFileInfo().size());
        assertFalse(((FileListItem) adapter(a).getItem(pos(a, "one.bin"))).mIsSelected);
        assertFalse(a.findViewById(R.id.filetransbtn).isEnabled());

        // a selected file that is gone when its turn comes ends that send with a 77, and the next send goes out
        ((ERSService.EMMRSBinder) service.binder).setFilesToSend(List.of(new File(root, "gone.txt").getPath()), true, root.getPath());
        // A missing file still produces a 77, the second one in this test.
        assertTrue(relay.waitCount(77, 2, 10000));
        // Removed so the next check must see a fresh copy, not the one from the first send.
        new File(relay.saveDir, "files/two.txt").delete();
        ((ERSService.EMMRSBinder) service.binder).setFilesToSend(List.of(two.getPath()), true, root.getPath());
        assertTrue(relay.waitCount(77, 3, 10000));
        assertArrayEquals(bytes(two), bytes(new File(relay.saveDir, "files/two.txt")));
    }

    @Test
    public void withSupportZipFilesTravelZippedBothWaysAndArriveEqual() throws Exception
    {
        List<File> mine = List.of(write(new File(root, "mine.txt"), 7000), write(new File(root, "b.bin"), 300000), write(new File(root, "c.bin"), 2000),
                write(new File(root, "d.bin"), 100000), write(new File(root, "e.bin"), 60000));
        File theirs = write(new File(relay.saveDir, "theirs.txt"), 6000);
        startSession("zip on");
        assertTrue(ERSConfig.UseZipFile);

        relay.command("sendfile " + theirs);
        idleUntil("received", () -> broadcasts.contains("FILE_TRANSMISSION_SUCCESS"));
        assertArrayEquals(bytes(theirs), bytes(new File(downloads, "theirs.txt")));
        // Only the received file is in Download; nothing else from the zipped transfer is left
        // behind.
        assertEquals(1, downloads.list().length);
        // The relay's "sendfileas" gives a relative name with a folder, which the device recreates
        // under Download.
        relay.command("sendfileas sub/theirs.txt " + theirs);
        idleUntil("received into sub", () -> Collections.frequency(broadcasts, "FILE_TRANSMISSION_SUCCESS") == 2);
        assertArrayEquals(bytes(theirs), bytes(new File(downloads, "sub/theirs.txt")));

        // several files, again and again: each file's send thread keeps its own stream
        for (int round = 1; round <= 5; round++)
        {
            ((ERSService.EMMRSBinder) service.binder).setFilesToSend(mine.stream().map(File::getPath).toList(), true, root.getPath());
            // The two receives above each drew a 77 from the device, and each send round adds one
            // more: round r expects 2 + r.
            assertTrue("round " + round + " ended", relay.waitCount(77, 2 + round, 10000));
            // The next round starts only once the tranceiver reports no send in progress, so
            // rounds never overlap.
            idleUntil("sender idle", () -> !service.mConnectionManager.getFileTranceiver().isSending());
            for (File f : mine)
            {
                // Every round's files must arrive equal, not just the first round's.
                assertArrayEquals(bytes(f), bytes(new File(relay.saveDir, "files/" + f.getName())));
            }
        }
    }

    @Test
    public void relayFileLandsInDownloadsWithoutClobberingAndBadOffersAreRefused() throws Exception
    {
        File src = write(new File(relay.saveDir, "hello.txt"), 9000);
        startSession();

        relay.command("sendfile " + src);
        // Counting broadcasts works here because only the two success actions are recorded.
        idleUntil("first", () -> broadcasts.size() == 1);
        assertArrayEquals(bytes(src), bytes(new File(downloads, "hello.txt")));
        assertNotNull("device acknowledged", relay.waitFor(77, 5000));

        FileExplorerActivity a = openExplorer();
        tap(a, "Download");
        relay.command("sendfile " + src);
        idleUntil("second", () -> broadcasts.size() == 2);
        // Lets the explorer's delayed reload of the open Download folder run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // A second file with the same name is stored as "hello (1).txt", and the first is left
        // unchanged.
        assertArrayEquals(bytes(src), bytes(new File(downloads, "hello (1).txt")));
        // Two entries: hello.txt and hello (1).txt, with no partial "Secu" file.
        assertEquals(2, adapter(a).getCount()); // the open folder reloaded, no partial files left

        // No free blocks, so the offer is refused: the relay gets a type 8 with CODE "2007" and a
        // type 80.
        ShadowStatFs.registerStats(root, 1, 0, 0);
        relay.command("sendfile " + src);
        assertEquals("2007", relay.waitFor(8, 5000).get("CODE"));
        assertTrue(relay.waitCount(80, 1, 5000));

        ShadowStatFs.registerStats(root, 100000, 100000, 100000);
        // One offer puts "../" in the name and the other in the full name. Both are refused,
        // bringing type 80s to three, and type 75 stays at the two from the accepted files.
        offer("../evil.txt", "", 16);
        offer("evil.txt", "../../evil.txt", 16);
        assertTrue(relay.waitCount(80, 3, 5000));
        assertEquals(2, relay.packets(75).size());
        assertFalse(new File(root, "evil.txt").exists());
        idle();
        // After the refusals the service is back to IDLE, ready for the next transfer.
        assertEquals(FileTransferState.IDLE, service.fileTransferState);
    }

    @Test
    public void cancelOrSessionEndMidTransferStopsBothSidesAndRemovesThePartialFile() throws Exception
    {
        startSession();
        FileTranceiver ft = service.mConnectionManager.getFileTranceiver();

        offer("part.bin", "part.bin", 8192);
        assertNotNull(relay.waitFor(75, 5000));
        // One full packet of zeros is enough to create the partial file, named with a "Secu"
        // suffix in Download.
        ft.onPacket(packet(76, new byte[RecvPacket.MAX_DATA_SIZE]));
        File partial = new File(downloads, "part.binSecu");
        assertTrue(partial.exists());
        relay.command("cancel");
        assertNotNull("device acknowledged", relay.waitFor(77, 5000));
        idleUntil("partial file removed", () -> !partial.exists()); // 77 goes out just before the delete
        assertEquals(FileTransferState.IDLE, service.fileTransferState);

        File big = new File(root, "big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw"))
        {
            // 40 MiB makes the send long enough for the cancel to arrive mid-transfer, after the
            // first data packet.
            f.setLength(40L * 1024 * 1024);
        }
        ((ERSService.EMMRSBinder) service.binder).setFilesToSend(Collections.singletonList(big.getPath()), true, root.getPath());
        assertNotNull(relay.waitFor(76, 10000));
        relay.command("cancel");
        idleUntil("send stopped", () -> callbacks.contains("onFileSendFinished"));
        // Two 77s in total: one for the cancelled receive and one for this cancelled send.
        assertTrue(relay.waitCount(77, 2, 5000));
        // The count below is checked only once every FileSendThread has exited, so a late 77 from
        // the ending thread would be caught.
        idleUntil("send thread ended", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof FileSender.FileSendThread));
        assertEquals("the cancel's alone", 2, relay.packets(77).size());
        assertFalse("no progress after the end", callbacks.subList(callbacks.indexOf("onFileSendFinished"), callbacks.size())
                .stream().anyMatch(c -> c.startsWith("onFileSendProgress")));
        // The relay keeps no partial copy of the cancelled send.
        assertFalse(new File(relay.saveDir, "files/big.bin").exists());
        assertFalse(broadcasts.contains("ALL_FILE_TRANSMISSION_SUCCESS"));

        offer("end.bin", "end.bin", 8192);
        assertTrue(relay.waitCount(75, 2, 5000));
        ft.onPacket(packet(76, new byte[RecvPacket.MAX_DATA_SIZE]));
        assertTrue(new File(downloads, "end.binSecu").exists());
        // Ending the session mid-receive must also delete the partial file and return the transfer
        // state to IDLE.
        relay.command("disconnect 0");
        idleUntil("session end", () -> service.State == ServiceState.IDLE);
        assertFalse(new File(downloads, "end.binSecu").exists());
        assertEquals(FileTransferState.IDLE, service.fileTransferState);
    }

}
