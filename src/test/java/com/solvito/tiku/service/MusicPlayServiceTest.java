/*
 * Runs MusicPlayService under Robolectric with ShadowMediaPlayer, driving it by action broadcasts.
 * Tests check the service's MediaPlayer, read from its player field, and the broadcasts it sends.
 * setUp gives each fake medium a duration and a preparation delay: the local file prepares at
 * once, and each stream takes 500 ms of looper time, which idle(millis) advances. tearDown
 * destroys the service unless the test already did, then checks that the service's own threads end
 * within three seconds.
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
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

	private static final String ACTION = "com.solvito.Zjkuaijizc.tiku.action.";

	private static final String LOCAL = "/sdcard/lecture.mp3";

	private static final String STREAM = "http://localhost/lecture.mp3";

	private static final String SECURE_STREAM = "https://localhost/lecture.mp3";

	private final Application app = RuntimeEnvironment.getApplication();

	private final List<Intent> sent = new ArrayList<Intent>();

	private ServiceController<MusicPlayService> service;

	private MediaPlayer player;

	private boolean destroyed;

	@Before
	public void setUp() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(200000, 500));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE_STREAM), new MediaInfo(200000, 500));
		IntentFilter filter = new IntentFilter(ACTION + "PLAY_STATE");
		filter.addAction(ACTION + "PLAY_UPDATE_PROGRESS");
		filter.addAction(ACTION + "CURRENT_MUSIC_CHANGED");
		app.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		service = Robolectric.buildService(MusicPlayService.class).create();
		// Later asserts read this same object, so they rely on the service keeping one player for
		// its whole lifetime.
		player = ReflectionHelpers.getField(service.get(), "player");
	}

	/** Destroys the service and checks that its worker thread ends. */
	@After
	public void tearDown() throws InterruptedException {
		if (!destroyed) {
			service.destroy();
		}
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matches threads by their class name, e.g. an anonymous MusicPlayService$1, not by
			// their thread name.
			if (thread.getClass().getName().startsWith(MusicPlayService.class.getName())) {
				thread.join(3000);
				assertFalse(thread.isAlive());
			}
		}
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Idling for zero time runs only work that is already due, so delayed work such as a
		// stream's 500 ms preparation still waits.
		idle(0);
	}

	private void play(String path) {
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", true).putExtra("newmediapath", path));
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** What the device reports as it buffers a stream. */
	private void buffered(int percent) {
		// Reads the player's private listener field and calls it the way the platform would while
		// buffering.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
				.onBufferingUpdate(player, percent);
	}

	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : sent) {
			// Keeps overwriting, so the newest match wins; the result is null when nothing
			// matched.
			found = intent.getAction().equals(ACTION + action) ? intent : found;
		}
		return found;
	}

	@Test
	public void playsALocalFileAndReportsProgress() throws InterruptedException {
		play(LOCAL);
		assertTrue(player.isPlaying());
		// Progress arrives from another thread, so the loop sleeps in real time (up to about 3
		// seconds) and idles the looper so the broadcast is delivered.
		for (int i = 0; i < 300 && last("PLAY_UPDATE_PROGRESS") == null; i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertTrue(last("PLAY_UPDATE_PROGRESS").hasExtra("currentProgress"));
	}

	@Test
	public void anEmptyPathPlaysNothing() {
		play("");
		// The player never got a data source, so it stays IDLE.
		assertEquals(State.IDLE, shadowOf(player).getState());
	}

	@Test
	public void playsAStreamWhenPreparedAndReportsBuffering() {
		play(STREAM);
		// The stream's 500 ms preparation delay means it starts playing only once the looper has
		// advanced that far.
		assertFalse(player.isPlaying());
		idle(500);
		assertTrue(player.isPlaying());
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(200000, last("PLAY_STATE").getIntExtra("playduration", 0));

		buffered(40);
		idle(0);
		assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));

		// a secure stream is not prepared inside the receiver either
		play(SECURE_STREAM);
		assertEquals(State.PREPARING, shadowOf(player).getState());
	}

	@Test
	public void playsFromAnalysisAtTheStartTime() {
		// From analysis, the caller supplies the duration and start time; the service seeks to
		// 30000 ms and leaves playduration out of its state broadcast.
		send(new Intent(ACTION + "PLAY").putExtra("newmediapath", STREAM).putExtra("fromanaly", true)
				.putExtra("playduration", 300000).putExtra("playstartmills", 30000));
		idle(500);
		assertTrue(player.isPlaying());
		assertEquals(30000, player.getCurrentPosition());
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
	}

	@Test
	public void pauseAndResumeContinuesWhereItPaused() {
		play(LOCAL);
		// Two seconds of looper time move the position to 2000 ms; the paused second must not add
		// to it.
		idle(2000);
		send(new Intent(ACTION + "PAUSE"));
		assertFalse(player.isPlaying());
		idle(1000);
		send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
		assertTrue(player.isPlaying());
		assertEquals(2000, player.getCurrentPosition());
	}

	@Test
	public void stopStopsThePlayer() {
		play(LOCAL);
		send(new Intent(ACTION + "STOP"));
		assertEquals(State.STOPPED, shadowOf(player).getState());
	}

	@Test
	public void seekingRestartsAPausedLocalFile() {
		play(LOCAL);
		send(new Intent(ACTION + "PAUSE"));
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 9000));
		assertTrue(player.isPlaying());
		assertEquals(9000, player.getCurrentPosition());
	}

	@Test
	public void seekingAStreamStaysInsideTheBufferedPart() {
		play(STREAM);
		idle(500);
		buffered(40);
		// 40% of 200000 ms is 80000 ms, so 90000 lies past the buffered part and is not taken,
		// while 70000 is.
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 90000));
		assertEquals(0, player.getCurrentPosition());
		send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", 70000));
		assertEquals(70000, player.getCurrentPosition());
	}

	@Test
	public void theEndAndAnErrorBroadcastPlayState4() {
		play(LOCAL);
		// 10000 ms of looper time plays the local file to its end, which broadcasts playState 4.
		idle(10000);
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));

		play(LOCAL);
		// Cleared first, so the state found afterwards is the one the error caused.
		sent.clear();
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		idle(0);
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void stopServiceStopsItselfAndReleasesThePlayer() {
		play(LOCAL);
		send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
		// Stopping itself does not destroy the service here, so the test destroys it by hand and
		// sets destroyed to keep tearDown from doing it again.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		destroyed = true;
		// END is the shadow player's state after release.
		assertEquals(State.END, shadowOf(player).getState());
		// only the test's own receiver is left
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
	}
}
