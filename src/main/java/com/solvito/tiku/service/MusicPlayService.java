/*
 * Plays one audio track at a time from a local path or an http/https URL, driven by in-app
 * broadcasts: PLAY, PAUSE, STOP, SEEKTO and PLAY_STOP_SERVICE map onto play, pause, stop, seekTo
 * and stopSelf. Results go back out as broadcasts: playState 1 from onPrepared, playState 4 on
 * completion or a failed start, the buffering percentage, and the position once a second from a
 * worker thread. Between tracks the worker waits on its own monitor; play, seekTo, onPrepared and
 * onDestroy notify it so it resumes polling or exits. For an analysis track, the duration and
 * start offset come from the PLAY intent instead of from the player.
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

public class MusicPlayService extends Service {

	private MediaPlayer player;
	/**
	 * Last buffering percentage (0-100) reported by the player; reset to 0 for each new source and
	 * used by seekTo to bound seeks.
	 */
	private int bufferedPercent = 0;

	private String currentPath = "";

	private Thread workThread;
	/**
	 * isLooper keeps the worker alive; needUpdate gates the position polling, and both are cleared
	 * when the service stops.
	 */
	private boolean isLooper;
	private boolean needUpdate;

	/**
	 * Milliseconds. For normal tracks it is taken from the player in onPrepared; for analysis
	 * tracks it comes from the intent, and seekTo adds startMills to it.
	 */
	private int totalDuration = 0;
	private boolean isPause;
	private InnerReceiver receiver;
	private boolean isFromAnaly = false;
	/**
	 * Offset in ms that an analysis track is seeked to once it is prepared.
	 */
	private int startMills = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * With newMedia false after a pause it only resumes; otherwise it resets the player and loads
	 * currentPath. An empty path returns right after the reset, skipping the isPause reset and the
	 * worker wake-up, so the player stays idle.
	 */
	public void play(boolean newMedia) {
		// 当前的状态 是暂停 不是新mediaplayer
		if (isPause && !newMedia) {
			player.start();
		} else {
			try {
				// 将播放器复位
				player.reset();
				// A PLAY without a path extra leaves currentPath null; this check then throws
				// inside the try and ends in the playState 4 broadcast.
				if (currentPath.equals("")) {// 路径为空则不播放
					return;
				}
				bufferedPercent = 0;
				// 设置数据源
				player.setDataSource(currentPath);

				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Paths containing "http:" or "https:" are prepared asynchronously and started in
				// onPrepared; others are prepared and started here.
				if (currentPath.contains("http:") || currentPath.contains("https:")) {
					// 准备播放
					player.prepareAsync();
				} else {
					player.prepare();
					player.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
				// a path that can't be played ends like a player error: playState 4
				Intent intent = new Intent("com.solvito.Zjkuaijizc.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		}
		// Waking the worker restarts position broadcasts. For a stream, isPlaying is still false
		// at this point, which is why onPrepared notifies the worker again after start.
		isPause = false;
		// 唤醒线程
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Only a playing player is paused, so isPause means a resumable pause, and a second PAUSE is
	 * ignored.
	 */
	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}

	}

	/**
	 * Because isPause is cleared, a later play(false) takes the reset-and-reload branch rather
	 * than calling start on the stopped player.
	 */
	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {
		// Seeks must land inside the buffered part: a 200000 ms track 40% buffered gives
		// seekableEnd = 80000; from analysis with startMills 30000 it is 230000 * 40 / 100 = 92000.
		// The int product stays in range only for durations under 21474836 ms.
		int seekableEnd = totalDuration * bufferedPercent / 100;
		int fullDuration = totalDuration;
		if (isFromAnaly) {
			seekableEnd = (totalDuration + startMills) * bufferedPercent / 100;
			fullDuration = totalDuration + startMills;
		}
		if (!currentPath.contains("http")) {
			seekableEnd = fullDuration;
		}
		// Out-of-range times are ignored. A seek while paused also resumes playback and wakes the
		// worker.
		if (time >= 0 && time < fullDuration && time < seekableEnd) {
			player.seekTo(time);
			if (isPause) {// 当前为暂停状态,将isPause置为false，播放，通知更新
				player.start();
				isPause = false;
				// 唤醒线程
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}

	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.Zjkuaijizc.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					break;
				default:
					break;
				}
				// Returning false lets MediaPlayer go on to call the completion listener, so an
				// error also ends as playState 4.
				return false;
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Analysis tracks start at startMills and keep the duration given in the PLAY
				// intent, so no playduration extra is sent for them.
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

				// 缓冲加载完成之后，发送通知，注意同步问题
				Intent intent = new Intent("com.solvito.Zjkuaijizc.tiku.action.PLAY_STATE");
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
				bufferedPercent = percent;
				Intent intent = new Intent(
						"com.solvito.Zjkuaijizc.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
		});

		// 线程
		needUpdate = true;
		isLooper = true;
		// Each lap broadcasts the position once a second while playing, then waits. Inside run,
		// this is workThread itself, the same object that play, seekTo, onPrepared and onDestroy
		// lock and notify.
		workThread = new Thread() {

			public void run() {
				while (isLooper) {

					// 1.查询并发送通知 current_seekbar_change
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.Zjkuaijizc.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// 2.休眠，等待唤醒
					synchronized (this) {
						try {
							// onDestroy may have woken it before it got here
							if (isLooper) {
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

		// 注册广播
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.Zjkuaijizc.tiku.action.PAUSE");
		filter.addAction("com.solvito.Zjkuaijizc.tiku.action.STOP");
		filter.addAction("com.solvito.Zjkuaijizc.tiku.action.PLAY");
		filter.addAction("com.solvito.Zjkuaijizc.tiku.action.SEEKTO");
		filter.addAction("com.solvito.Zjkuaijizc.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.Zjkuaijizc.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.Zjkuaijizc.tiku.action.ACTIVITY_STOP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing isLooper and needUpdate before the notify lets the worker leave both loops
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
			if ("com.solvito.Zjkuaijizc.tiku.action.PLAY".equals(action)) {
				// A PLAY without "newmedia" counts as a new track.
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				// 第一步：判断player 是否需要reset
				if (newMedia) {
					player.reset();// 停止之前的工作 重新播放
				}

				if (newMedia) {// 重新设置播放路径
					currentPath = intent.getStringExtra("newmediapath");
					// isFromAnaly is re-read for every new track, so an earlier analysis track's
					// offset does not carry over to a normal one.
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);

					if (isFromAnaly) {
						currentPath = intent
								.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}

				play(newMedia);
			} else if ("com.solvito.Zjkuaijizc.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.Zjkuaijizc.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.Zjkuaijizc.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			} else if ("com.solvito.Zjkuaijizc.tiku.action.PLAY_STOP_SERVICE".equals(action)) {// 由acitivity通知服务，终结线程和服务
				// Stopping updates first ends the position loop before stopSelf leads on to
				// onDestroy.
				needUpdate = false;
				stopSelf();
			}
		}
	}

}
