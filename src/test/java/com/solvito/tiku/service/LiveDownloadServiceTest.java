/*
 * Runs LiveDownloadService under Robolectric against a local HTTP server that serves a fixed body.
 * Tests drive the service with broadcasts and check both the list broadcasts it sends back and the
 * rows it leaves in the database. The id picks the server's answer: "slow" ids block on a latch
 * until the test opens it, and "missing" ids get a 404. send idles the main looper so each
 * broadcast is handled before it returns, and await polls until the newest list shows the wanted
 * status.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {

	private static final String VOD = "com.solvito.Zjkuaijizc.tiku.live.vod.";

	/**
	 * Only its length matters: the finish test compares the downloaded file's size with it.
	 */
	private static final byte[] RECORDING = new byte[40000];

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Every list broadcast in arrival order; status(String) reads the newest one.
	 */
	private final List<Intent> lists = new ArrayList<Intent>();

	/** Recordings whose id starts with "slow" are held back until the test opens the gate. */
	private final CountDownLatch gate = new CountDownLatch(1);

	private HttpServer server;

	private ServiceController<LiveDownloadService> service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the address
		// property.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The path after the leading slash is the id, e.g. "/slow1" gives "slow1".
			String id = exchange.getRequestURI().getPath().substring(1);
			if (id.startsWith("slow")) {
				try {
					// This blocks the server's thread, not the test's, so the test can see BEGIN
					// before any byte is sent.
					gate.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			if (id.startsWith("missing")) {
				// A length of -1 sends no body, and the download ends as FAILED.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, RECORDING.length);
				exchange.getResponseBody().write(RECORDING);
			}
			exchange.close();
		});
		server.start();
		// Makes the downloader fetch each recording from this server at "/" followed by the id.
		System.setProperty(VodDownLoader.ADDRESS, "http://127.0.0.1:" + server.getAddress().getPort());
		app.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				lists.add(intent);
			}
		}, new IntentFilter(VOD + "notifyWTKlist"), Context.RECEIVER_NOT_EXPORTED);
		service = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		// Opened before the server stops, so no request handler is left blocked on the latch.
		gate.countDown();
		service.destroy();
		server.stop(0);
	}

	private void send(String action, String vodId) {
		app.sendBroadcast(new Intent(VOD + action).putExtra("vodId", vodId));
		// Runs pending deliveries on the main looper, so the service has handled the broadcast
		// when send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The status of vodId in a list broadcast, or -1 when it is not listed. */
	@SuppressWarnings("unchecked")
	private static int status(Intent list, String vodId) {
		for (VodDownEntity entity : (List<VodDownEntity>) list.getSerializableExtra("vodentity")) {
			if (entity.getDownloadId.equals(vodId)) {
				return entity.getnStatus;
			}
		}
		return -1;
	}

	private int status(String vodId) {
		return status(lists.get(lists.size() - 1), vodId);
	}

	private void await(String vodId, VodDownLoadStatus status) throws InterruptedException {
		// Polls up to 1000 times, 10 ms apart (about 10 seconds), idling the looper each time so
		// pending broadcasts arrive. The assert afterwards reports the last status seen if the
		// wait timed out.
		for (int i = 0; i < 1000 && (lists.isEmpty() || status(vodId) != status.getStatus()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(status.getStatus(), status(vodId));
	}

	private LiveVod stored(String vodId) {
		// A new DatabaseUtil opens the same "tiku.db", so it sees what the service wrote.
		return new DatabaseUtil(app).queryByVodId(vodId);
	}

	@Test
	public void addDownloadsTheRecordingAndKeepsTheDatabaseInStep() throws Exception {
		send("add", "slow1");
		// The server holds slow1 on the latch, so the download stays at BEGIN while its stored row
		// is checked.
		await("slow1", VodDownLoadStatus.BEGIN);
		assertEquals("100", stored("slow1").status);

		gate.countDown();
		await("slow1", VodDownLoadStatus.FINISH);
		LiveVod vod = stored("slow1");
		assertEquals(VodDownLoadStatus.FINISH.getStatus() + "", vod.status);
		// The file at localPath holds the whole body of 40000 bytes.
		assertEquals(RECORDING.length, new File(vod.localPath).length());
		List<Integer> statuses = new ArrayList<Integer>();
		// Each broadcast has flag 0 and an index one above the one before, e.g. a first index of 7
		// makes the third 9.
		for (int i = 0; i < lists.size(); i++) {
			assertEquals(0, lists.get(i).getIntExtra("flag", -1));
			assertEquals(lists.get(0).getIntExtra("index", 0) + i, lists.get(i).getIntExtra("index", -1));
			statuses.add(status(lists.get(i), "slow1"));
		}
		assertTrue(statuses.contains(VodDownLoadStatus.START.getStatus()));
	}

	@Test
	public void addRejectsAnEmptyIdAndOneAlreadyQueued() {
		// An empty id is refused with a toast, and so is a second add of an id that is already
		// queued or running.
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());

		send("add", "slow1");
		send("add", "slow1");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopAndBeginAgainRunsOnToFinish() throws Exception {
		send("add", "slow1");
		// waiting queues behind slow1, which the latch holds at BEGIN.
		send("add", "waiting");
		await("slow1", VodDownLoadStatus.BEGIN);

		send("stop", "waiting");
		await("waiting", VodDownLoadStatus.STOP);
		// never begun, so its stored status is empty and stays so
		assertEquals("", stored("waiting").status);
		send("stop", "slow1");
		await("slow1", VodDownLoadStatus.STOP);
		assertEquals(VodDownLoadStatus.STOP.getStatus() + "", stored("slow1").status);

		// The first request for slow1 is still held by the server; once the latch opens, the
		// download started by begin runs to FINISH.
		send("begin", "slow1");
		gate.countDown();
		await("slow1", VodDownLoadStatus.FINISH);
		// waiting was stopped before it began, and slow1's begin does not start it again.
		assertEquals(VodDownLoadStatus.STOP.getStatus(), status("waiting"));
	}

	@Test
	public void deleteDropsEntriesAndTheirFiles() throws Exception {
		send("add", "a");
		await("a", VodDownLoadStatus.FINISH);
		File file = new File(stored("a").localPath);
		assertTrue(file.exists());

		// delete takes a list of ids in "vodlist" rather than one vodId, so send can't be used
		// here.
		app.sendBroadcast(new Intent(VOD + "delete").putStringArrayListExtra("vodlist",
				new ArrayList<String>(Arrays.asList("a"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, status("a"));
		assertFalse(file.exists());
	}

	@Test
	public void askingForTheListBroadcastsIt() throws Exception {
		send("add", "a");
		await("a", VodDownLoadStatus.FINISH);
		// Cleared so that only the broadcast answering this request is counted.
		lists.clear();
		send("notifylist.service", null);
		assertEquals(1, lists.size());
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), status("a"));
	}

	@Test
	public void aMissingRecordingFails() throws Exception {
		send("add", "missing1");
		await("missing1", VodDownLoadStatus.FAILED);
		assertEquals(VodDownLoadStatus.FAILED.getStatus() + "", stored("missing1").status);
	}

	@Test
	public void aNewServiceQueuesAgainWhatWasLeftWaitingOrRunning() throws Exception {
		send("add", "slow1");
		send("add", "waiting");
		send("add", "stopped");
		await("slow1", VodDownLoadStatus.BEGIN);
		send("stop", "stopped");
		// Destroyed with slow1 running, waiting queued and stopped stopped; the new service must
		// queue the first two again but not the third.
		service.destroy();

		service = Robolectric.buildService(LiveDownloadService.class).create();
		// Opening the latch lets the requests that are still held, and the downloads queued again,
		// complete.
		gate.countDown();
		await("waiting", VodDownLoadStatus.FINISH);
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), status("slow1"));
		assertEquals(VodDownLoadStatus.STOP.getStatus(), status("stopped"));
		assertEquals(VodDownLoadStatus.FINISH.getStatus() + "", stored("slow1").status);
	}
}
