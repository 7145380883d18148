/*
 * Plays one audio source at a time, either a local file or an http URL, and is controlled only
 * through broadcasts handled by InnerReceiver. MediaPlayer callbacks report prepared, completion
 * and buffering state back as broadcasts. workThread sends the playback position once a second
 * while audio plays, then waits on its own monitor; play, seekTo, onPrepared and onDestroy call
 * notify on that monitor to wake it. When isFromAnaly is set, the total duration and a start
 * offset come from the play intent instead of the player.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * 类描述: 音频播放服务
 */
public class MusicPlayService extends Service {

	private MediaPlayer player;

	private InnerReceiver receiver;
	/**
	 * True only after pause() actually paused a playing player. This is what lets play(false)
	 * resume instead of reloading.
	 */
	private boolean isPause;

	private int currentPercent = 0;
	private String currentPath = "";
	private Thread workThread;
	/**
	 * Marked volatile because the main thread writes these flags while workThread reads them in
	 * its loops.
	 */
	private volatile boolean isLooper, needUpdate;
	private int totalDuration = 0;

	private boolean isFromAnaly = false;
	/**
	 * A millisecond offset used only when isFromAnaly is set. onPrepared seeks to it, and seekTo
	 * adds it to totalDuration.
	 */
	private int startMills = 0;

	/**
	 * Resumes when the player was paused and no new media was asked for; otherwise it resets and
	 * reloads currentPath. An empty path returns right after the reset, which skips the wake-up
	 * and leaves isPause unchanged. Paths containing "http" are prepared asynchronously and start
	 * in onPrepared, while local files start here.
	 */
	public void play(boolean isNewMedia) {
		if (isPause && !isNewMedia) {
			player.start();
		} else {
			try {
				player.reset();
				if (currentPath.equals("")) {
					return;
				}
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if (currentPath.contains("http")) {
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;

		// Wakes workThread so position broadcasts resume.
		synchronized (workThread) {
			try {
				workThread.notify();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void pause() {

		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	/**
	 * Seeks are bounded by the buffered part of the track. Example: with totalDuration 200000 and
	 * currentPercent 50, bufferedMills is 100000, so a seek to 120000 is ignored. With isFromAnaly
	 * and startMills 30000, the total is 230000 and the buffered part is 115000. Local files count
	 * as fully buffered. A seek on a paused player also restarts playback.
	 */
	public void seekTo(int time) {

		int bufferedMills = totalDuration * currentPercent / 100;
		int totalMills = totalDuration;
		if (isFromAnaly) {
			bufferedMills = (totalDuration + startMills) * currentPercent / 100;
			totalMills = totalDuration + startMills;
		}
		if (!currentPath.contains("http")) {
			bufferedMills = totalMills;
		}
		if (time < 0 || time >= totalMills || time >= bufferedMills) {
			return;
		}
		player.seekTo(time);
		if (isPause) {
			player.start();
			isPause = false;

			synchronized (workThread) {
				try {
					workThread.notify();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.WNKjiaoshi.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);

			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					break;
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:

					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:

					break;
				case MediaPlayer.MEDIA_ERROR_IO:

					break;
				case MediaPlayer.MEDIA_ERROR_MALFORMED:

					break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:

					break;
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:

					break;
				default:
					break;
				}
				// Returning false makes MediaPlayer call the completion listener next, so an error
				// also broadcasts playState 4.
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// In this mode totalDuration came from the intent and is kept. The player seeks to
				// the offset first, and the broadcast leaves out playduration.
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Intent intent = new Intent("com.solvito.WNKjiaoshi.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if (!isFromAnaly) {
					intent.putExtra("playduration", totalDuration);
				}
				sendBroadcast(intent);
			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// Kept for seekTo, which uses it to limit seeks on streams.
				currentPercent = percent;
				Intent intent = new Intent(
						"com.solvito.WNKjiaoshi.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
		});

		needUpdate = true;
		isLooper = true;
		// The inner loop broadcasts the position while needUpdate is set and the player is
		// playing, then leaves once playback stops. Inside this anonymous Thread,
		// synchronized(this) locks the thread object, the same monitor that
		// synchronized(workThread) uses elsewhere.
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					while (needUpdate) {
						if (!player.isPlaying()) {
							break;
						}
						Intent intent = new Intent(
								"com.solvito.WNKjiaoshi.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					synchronized (this) {
						try {
							// 在锁内再看一次，不漏掉等待前发来的 notify
							if (isLooper && !(needUpdate && player.isPlaying())) {
								wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}
			}
		};
		workThread.start();

		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.WNKjiaoshi.tiku.action.PAUSE");
		filter.addAction("com.solvito.WNKjiaoshi.tiku.action.STOP");
		filter.addAction("com.solvito.WNKjiaoshi.tiku.action.PLAY");
		filter.addAction("com.solvito.WNKjiaoshi.tiku.action.SEEKTO");
		filter.addAction("com.solvito.WNKjiaoshi.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.WNKjiaoshi.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.WNKjiaoshi.tiku.action.ACTIVITY_STOP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both flags are cleared before the notify, so the woken thread leaves its outer loop
		// instead of waiting again.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		player.release();

		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.WNKjiaoshi.tiku.action.PLAY".equals(action)) {
				// newmedia defaults to true. Without fromanaly, totalDuration and startMills keep
				// their earlier values until onPrepared sets the duration.
				boolean isNewMedia = intent.getBooleanExtra("newmedia", true);
				if (isNewMedia) {
					player.reset();
				}
				if (isNewMedia) {
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if (isFromAnaly) {
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(isNewMedia);
			} else if ("com.solvito.WNKjiaoshi.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.WNKjiaoshi.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.WNKjiaoshi.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.WNKjiaoshi.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Stops the progress loop before stopSelf leads to onDestroy.
				needUpdate = false;
				MusicPlayService.this.stopSelf();
			}
		}

	}
}
