package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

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
 * 像系统那样启动 MusicPlayService，用界面发的广播驱动它；媒体长度和准备时间由宿主的 ShadowMediaPlayer 给出
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

	private static final String ACTION = "com.solvito.WNKjiaoshi.tiku.action.";
	private static final String LOCAL = "/sdcard/lesson.mp3";
	private static final String HTTP = "http://localhost/lesson.mp3";

	private ServiceController<MusicPlayService> controller;
	private MediaPlayer player;

	@Before
	public void setUp() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTP), new MediaInfo(60000, 500));
		controller = Robolectric.buildService(MusicPlayService.class).create();
		player = ReflectionHelpers.getField(controller.get(), "player");
	}

	private void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void idleFor(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private Intent play(String path) {
		return new Intent(ACTION + "PLAY").putExtra("newmediapath", path);
	}

	private Intent seek(int millis) {
		return new Intent(ACTION + "SEEKTO").putExtra("currentProgress", millis);
	}

	/** 最近一次发出的该动作广播的整数值，没有时为 -1 */
	private int last(String action, String extra) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ((ACTION + action).equals(sent.get(i).getAction())) {
				return sent.get(i).getIntExtra(extra, -1);
			}
		}
		return -1;
	}

	/** 等进度线程发出该位置 */
	private void awaitProgress(int millis) throws InterruptedException {
		for (int i = 0; i < 100 && last("PLAY_UPDATE_PROGRESS", "currentProgress") != millis; i++) {
			Thread.sleep(50);
		}
		assertEquals(millis, last("PLAY_UPDATE_PROGRESS", "currentProgress"));
	}

	@Test
	public void playsLocalAtOnceAndHttpWhenPrepared() {
		send(play(LOCAL));
		assertTrue(player.isPlaying());
		assertEquals(1, last("PLAY_STATE", "playState"));
		assertEquals(60000, last("PLAY_STATE", "playduration"));

		send(play(HTTP));
		assertEquals(State.PREPARING, shadowOf(player).getState());
		idleFor(500);
		assertTrue(player.isPlaying());
		assertEquals(1, last("PLAY_STATE", "playState"));
	}

	@Test
	public void playsFromAnalysisAtItsStart() {
		send(play(LOCAL).putExtra("fromanaly", true).putExtra("playduration", 30000).putExtra("playstartmills", 20000));
		assertTrue(player.isPlaying());
		assertEquals(20000, player.getCurrentPosition());
	}

	@Test
	public void pauseThenResumeAtTheSamePlace() {
		send(play(LOCAL));
		idleFor(5000);
		send(new Intent(ACTION + "PAUSE"));
		assertFalse(player.isPlaying());
		idleFor(5000);
		send(play(null).putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(5000, player.getCurrentPosition());
	}

	@Test
	public void stopStopsThePlayer() {
		send(play(LOCAL));
		send(new Intent(ACTION + "STOP"));
		assertEquals(State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void seeksOnlyInsideTheLengthOrWhatIsBuffered() {
		send(play(LOCAL));
		send(seek(30000));
		send(seek(60000));
		assertEquals(30000, player.getCurrentPosition());
		send(new Intent(ACTION + "PAUSE"));
		send(seek(10000));
		assertTrue(player.isPlaying());
		assertEquals(10000, player.getCurrentPosition());

		send(play(HTTP));
		idleFor(500);
		buffered(50);
		send(seek(40000));
		assertEquals(0, player.getCurrentPosition());
		send(seek(20000));
		assertEquals(20000, player.getCurrentPosition());
	}

	/** 像解码器那样报告缓冲进度 */
	private void buffered(int percent) {
		MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
		listener.onBufferingUpdate(player, percent);
	}

	@Test
	public void reportsBufferingProgressAndTheEnd() throws InterruptedException {
		send(play(HTTP));
		idleFor(500);
		buffered(40);
		assertEquals(40, last("CURRENT_MUSIC_CHANGED", "secondaryProgress"));
		idleFor(3000);
		awaitProgress(3000);
		idleFor(57000);
		assertEquals(4, last("PLAY_STATE", "playState"));
	}

	@Test
	public void stopServiceEndsTheThreadAndReleasesThePlayer() throws InterruptedException {
		send(play(LOCAL));
		awaitProgress(0);
		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		controller.destroy();
		Thread workThread = ReflectionHelpers.getField(controller.get(), "workThread");
		workThread.join(3000);
		assertFalse(workThread.isAlive());
		assertEquals(State.END, shadowOf(player).getState());
	}
}
