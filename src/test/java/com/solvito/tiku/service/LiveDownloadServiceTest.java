/*
 * Drives LiveDownloadService only through broadcasts under Robolectric and checks the results in
 * the database, in the latest list broadcast and in toasts. setUp starts a loopback HTTP server
 * and puts its address in the VodDownLoader.SERVER system property before creating the service.
 * The shared gate latch lets a test hold every response after its first byte, to observe a
 * download mid-transfer. Transfers run on their own threads outside the main looper, so outcomes
 * are polled with await rather than asserted right after a send.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * 录制件由本机回环地址上的 HTTP 服务器从临时目录提供
 */
@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {

	/**
	 * Every action the service sends or receives is this prefix plus a suffix such as "add",
	 * "stop" or "notifyWTKlist".
	 */
	private static final String VOD = "com.solvito.WNKjiaoshi.tiku.live.vod.";
	/**
	 * Statuses are stored in the database as the decimal string of the status number, so the
	 * expected values are built the same way.
	 */
	private static final String START = VodDownLoadStatus.START.getStatus() + "";
	private static final String FINISH = VodDownLoadStatus.FINISH.getStatus() + "";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	/** 关着时，每个录制件只发出第一个字节 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	private final Application app = RuntimeEnvironment.getApplication();
	private final DatabaseUtil database = new DatabaseUtil(app);
	private ServiceController<LiveDownloadService> controller;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the address is built
		// below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/vod/", exchange -> {
			// substring(5) drops the five characters of "/vod/", so "/vod/lesson" maps to the file
			// "lesson" in the temporary folder.
			File file = new File(folder.getRoot(), exchange.getRequestURI().getPath().substring(5));
			if (!file.isFile()) {
				// A length of -1 sends no body; the client sees a 404, which the mistakes test
				// expects to surface as the "target does not exist" toast.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] bytes = Files.readAllBytes(file.toPath());
			// The full length is declared up front, so the client can turn the bytes received into
			// a percent even while the rest is held back.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes, 0, 1);
				out.flush();
				// Blocks this handler thread until the gate opens; with the default zero-count
				// latch it returns at once.
				gate.await();
				out.write(bytes, 1, bytes.length - 1);
			} catch (InterruptedException e) {
			}
		});
		// A cached pool grows as needed, so handlers blocked on the gate don't hold up later
		// requests, such as the one for a queued recording.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.setProperty(VodDownLoader.SERVER, "http://127.0.0.1:" + server.getAddress().getPort() + "/vod/");
		controller = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() {
		// The service is destroyed before the gate opens, so held transfers resume only after it
		// is gone; opening the gate then frees server threads still blocked mid-response before
		// the server stops.
		controller.destroy();
		gate.countDown();
		server.stop(0);
	}

	private byte[] serve(String vodId, int size) throws Exception {
		byte[] bytes = new byte[size];
		// Seeding with the size makes the contents repeatable, and recordings of different sizes
		// get different bytes.
		new Random(size).nextBytes(bytes);
		Files.write(new File(folder.getRoot(), vodId).toPath(), bytes);
		return bytes;
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Running the main looper delivers the broadcast to the service's receivers, so toasts and
		// reply broadcasts exist before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action, String vodId) {
		send(new Intent(VOD + action).putExtra("vodId", vodId));
	}

	/**
	 * Reads "" when the service has written no row for vodId.
	 */
	private String status(String vodId) {
		return database.queryByVodId(vodId).status;
	}

	private Intent lastList() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Walks back from the newest broadcast; the loop has no lower bound, so with no list
		// broadcast at all get(-1) throws and the test fails.
		for (int i = sent.size() - 1;; i--) {
			if ((VOD + "notifyWTKlist").equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> listed() {
		return (List<VodDownEntity>) lastList().getSerializableExtra("vodentity");
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 polls 20 ms apart, about 10 seconds; the final check fails the test if the
		// condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** lesson 停在传输中，next 在队列里等着 */
	private void downloadLessonWhileNextWaits() throws Exception {
		// A closed latch stalls each response after one byte; the field is volatile so the server
		// threads see the new latch.
		gate = new CountDownLatch(1);
		serve("lesson", 100);
		serve("next", 100);
		send("add", "lesson");
		send("add", "next");
		// START is written once the response has begun, while lesson is still held by the gate, so
		// next has not yet begun transferring.
		await(() -> START.equals(status("lesson")));
	}

	@Test
	public void addedRecordingsFinishIntoTheDatabaseAndTheList() throws Exception {
		byte[] first = serve("first", 50000);
		byte[] second = serve("second", 3000);
		send("add", "first");
		send("add", "second");
		// Requiring the second list entry at 100 as well waits until the list broadcast has caught
		// up with the database.
		await(() -> FINISH.equals(status("second")) && listed().get(1).getnPercent == 100);
		// Compares the saved files byte for byte with what the server sent, reading each local
		// path from the database.
		assertArrayEquals(first, Files.readAllBytes(new File(database.queryByVodId("first").localPath).toPath()));
		assertArrayEquals(second, Files.readAllBytes(new File(database.queryByVodId("second").localPath).toPath()));
		VodDownEntity entity = listed().get(0);
		assertEquals("first", entity.getDownloadId);
		assertEquals(FINISH, entity.getnStatus + "");
		// The length in the list is the 50000 bytes actually received.
		assertEquals(50000, entity.getnLength);
	}

	@Test
	public void mistakesShowTheirToasts() throws Exception {
		serve("lesson", 100);
		// An empty vodId is refused before any request is made.
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		send("add", "lesson");
		// Adding the same vodId again is expected to give the "already in the download queue"
		// toast.
		send("add", "lesson");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		// No file named "missing" exists, so the server answers 404.
		send("add", "missing");
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedTransferIsFailedInTheDatabase() throws Exception {
		serve("lesson", 100);
		assertTrue(new File(app.getFilesDir(), "vod/lesson").mkdirs()); // 本地文件写不进去
		send("add", "lesson");
		// Polled, since the failure is reported from the transfer thread.
		await(() -> (VodDownLoadStatus.FAILED.getStatus() + "").equals(status("lesson")));
	}

	@Test
	public void stopLeavesStopAndBeginDownloadsAgain() throws Exception {
		downloadLessonWhileNextWaits();
		// next was only queued and never started, so no row exists for it and its status reads "".
		send("stop", "next");
		assertEquals("", status("next"));
		send("stop", "lesson");
		String stop = VodDownLoadStatus.STOP.getStatus() + "";
		assertEquals(stop, status("lesson"));
		// The first list entry is lesson, the first recording added.
		assertEquals(stop, listed().get(0).getnStatus + "");
		// The gate opens before begin so the restarted transfer can run to the end.
		gate.countDown();
		send("begin", "lesson");
		await(() -> FINISH.equals(status("lesson")));
	}

	@Test
	public void deleteRemovesFromTheList() throws Exception {
		serve("lesson", 100);
		send("add", "lesson");
		await(() -> FINISH.equals(status("lesson")));
		File local = new File(database.queryByVodId("lesson").localPath);
		// delete takes a list of vodIds under the "vodlist" extra.
		send(new Intent(VOD + "delete").putStringArrayListExtra("vodlist", new ArrayList<String>(Arrays.asList("lesson"))));
		assertTrue(listed().isEmpty());
		// The downloaded file itself is removed too, not just the list entry.
		assertFalse(local.exists());
	}

	@Test
	public void notifyListAnswersWithARisingIndex() {
		// No vodId is needed; each request is answered with a fresh list broadcast.
		send("notifylist.service", null);
		int index = lastList().getIntExtra("index", -1);
		send("notifylist.service", null);
		// The index in each answer is one more than in the previous answer.
		assertEquals(index + 1, lastList().getIntExtra("index", -1));
	}

	@Test
	public void serviceCreatedAgainResumesWhatWasLeft() throws Exception {
		downloadLessonWhileNextWaits();
		// Destroying the service must unregister every receiver it registered.
		controller.destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		gate.countDown();
		// The new service is expected to finish both the interrupted lesson and the queued next on
		// its own, with no further broadcast.
		controller = Robolectric.buildService(LiveDownloadService.class).create();
		await(() -> FINISH.equals(status("lesson")) && FINISH.equals(status("next")));
	}
}
