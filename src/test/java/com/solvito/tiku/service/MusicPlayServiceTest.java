/*
 * Drives MusicPlayService through action broadcasts under Robolectric and checks the service's own
 * MediaPlayer, read by reflection, along with the broadcasts the service sends back. Each path
 * gets a length and a prepare delay in ShadowMediaPlayer, so a local path plays at once while http
 * and https ones stay preparing until idleFor(500) runs the main looper past the delay. Playback
 * time only moves when the main looper clock is advanced, so positions come out exact. The
 * service's progress reports come from a real thread, so awaitProgress polls for them.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/**
 * 媒体的长度和准备时间登记在宿主的 ShadowMediaPlayer 里，如同解码器从文件读出
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

	private static final String ACTION = "com.solvito.WNKjiaoshi.tiku.action.";
	private static final String LOCAL = "/sdcard/lesson.mp3";
	private static final String HTTP = "http://localhost/lesson.mp3";
	private static final String HTTPS = "https://localhost/lesson.mp3";

	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;

	@Before
	public void setUp() {
		// MediaInfo takes the length in ms and then the prepare delay in ms, here 60000 and 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(60000, 0));
		// A 500 ms prepare delay means playback cannot start until the looper clock has moved 500
		// ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTP), new MediaInfo(60000, 500));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTPS), new MediaInfo(60000, 500));
		controller = Robolectric.buildService(MusicPlayService.class).create();
		// Assumes the service keeps this one player instance for its whole life, as every test
		// reads state from it.
		player = ReflectionHelpers.getField(controller.get(), "player");
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
	}

	private void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Running the main looper lets the service handle the broadcast before the test checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent action(String name) {
		return new Intent(ACTION + name);
	}

	private Intent play(String path) {
		return action("PLAY").putExtra("newmediapath", path);
	}

	private Intent seek(int millis) {
		return action("SEEKTO").putExtra("currentProgress", millis);
	}

	/** 最近一次该动作广播所带的值，没有时为 -1 */
	private int last(String action, String extra) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ((ACTION + action).equals(sent.get(i).getAction())) {
				return sent.get(i).getIntExtra(extra, -1);
			}
		}
		return -1;
	}

	/** 等进度线程报出该位置 */
	private void awaitProgress(int millis) throws InterruptedException {
		// Up to 100 polls 50 ms apart, about 5 seconds, waiting for the progress thread's
		// broadcast.
		for (int i = 0; i < 100 && last("PLAY_UPDATE_PROGRESS", "currentProgress") != millis; i++) {
			Thread.sleep(50);
		}
		assertEquals(millis, last("PLAY_UPDATE_PROGRESS", "currentProgress"));
	}

	/** 像解码器那样报告缓冲进度 */
	private void buffered(int percent) {
		// Fetches the listener the service registered on MediaPlayer by reflection and calls it
		// directly with the given percent.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
				.onBufferingUpdate(player, percent);
	}

	@Test
	public void playsLocalAtOnceAndHttpWhenPrepared() {
		send(play(LOCAL));
		assertTrue(player.isPlaying());
		// State 1 and the 60000 ms length are reported as soon as local playback starts.
		assertEquals(1, last("PLAY_STATE", "playState"));
		assertEquals(60000, last("PLAY_STATE", "playduration"));
		send(play(HTTP));
		// The http source is still preparing until its 500 ms delay passes on the looper clock.
		assertEquals(State.PREPARING, shadowOf(player).getState());
		idleFor(500);
		assertTrue(player.isPlaying());
		send(play(HTTPS));
		// https is handled like http and also waits for preparation.
		assertEquals(State.PREPARING, shadowOf(player).getState());
	}

	@Test
	public void playsFromAnalysisAtItsStart() {
		// Starting from analysis begins playback at playstartmills, 20000 ms, instead of 0.
		send(play(LOCAL).putExtra("fromanaly", true).putExtra("playduration", 30000).putExtra("playstartmills", 20000));
		assertTrue(player.isPlaying());
		assertEquals(20000, player.getCurrentPosition());
	}

	@Test
	public void pauseThenResumeAtTheSamePlace() {
		send(play(LOCAL));
		// Five seconds of looper time advance the position to 5000 ms.
		idleFor(5000);
		send(action("PAUSE"));
		assertFalse(player.isPlaying());
		// While paused, five more seconds must not move the position.
		idleFor(5000);
		// newmedia false resumes the current source instead of loading a new one.
		send(action("PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(5000, player.getCurrentPosition());
	}

	@Test
	public void stopStopsThePlayer() {
		send(play(LOCAL));
		send(action("STOP"));
		assertEquals(State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void seeksOnlyInsideTheLengthOrWhatIsBuffered() {
		send(play(LOCAL));
		send(seek(30000));
		// 60000 equals the length, so this seek is refused and the position stays at 30000.
		send(seek(60000));
		assertEquals(30000, player.getCurrentPosition());
		send(action("PAUSE"));
		// Seeking while paused also starts playback again.
		send(seek(10000));
		assertTrue(player.isPlaying());
		assertEquals(10000, player.getCurrentPosition());
		send(play(HTTP));
		idleFor(500);
		// 50 percent of 60000 ms makes 30000 ms buffered, so seeking to 40000 is refused and the
		// position stays 0, while 20000 is accepted.
		buffered(50);
		send(seek(40000));
		assertEquals(0, player.getCurrentPosition());
		send(seek(20000));
		assertEquals(20000, player.getCurrentPosition());
	}

	@Test
	public void reportsBufferingProgressAndTheEnd() throws InterruptedException {
		send(play(HTTP));
		idleFor(500);
		buffered(40);
		// The buffered percent is passed on as secondaryProgress.
		assertEquals(40, last("CURRENT_MUSIC_CHANGED", "secondaryProgress"));
		idleFor(3000);
		// After 3000 ms of looper time the progress thread should report 3000.
		awaitProgress(3000);
		// 57000 ms more reaches the 60000 ms end, after which playState 4 is expected.
		idleFor(57000);
		assertEquals(4, last("PLAY_STATE", "playState"));
	}

	@Test
	public void stopServiceEndsTheThreadAndReleasesThePlayer() throws InterruptedException {
		send(play(LOCAL));
		// Waiting for the first report makes sure the work thread is running before the service is
		// stopped.
		awaitProgress(0);
		send(action("PLAY_STOP_SERVICE"));
		MusicPlayService service = controller.get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		controller.destroy();
		// Nulled so tearDown does not destroy the service a second time.
		controller = null;
		Thread workThread = ReflectionHelpers.getField(service, "workThread");
		// Waits up to 3 seconds for the work thread to end after the service is destroyed.
		workThread.join(3000);
		assertFalse(workThread.isAlive());
		// END is the shadow's state after release, so the player was released.
		assertEquals(State.END, shadowOf(player).getState());
	}
}
