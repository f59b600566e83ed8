/*
 * Follows GameActivity into the background and back, and checks the accelerometer's path to the
 * engine. The background is reached both by stopping the activity and by a screen-off broadcast.
 * The test expects one engine pause report, no sensor listeners and LocalPushService started, and
 * restart plus resume undo each of these. A sensor is added to the shadow sensor manager before
 * start so that enableAccelerometer can find one.
 */
package com.minelor.spartanwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.minelor.spartanwar.utils.notification.LocalPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.Collections;

/**
 * Background and foreground, and the accelerometer.
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared between adding sensors and inspecting the registered listeners.
	 */
	private final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));

	@Test
	public void stopAndScreenOffPauseOnceAndResumeReversesIt() {
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<GameActivity> controller = Game.start();
		GameActivity game = controller.get();
		game.enableAccelerometer(true, 60);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		ShadowLog.clear();
		// Logs and started services are cleared so that the counts below see only what
		// backgrounding causes.
		shadowOf(app).clearStartedServices();

		controller.pause().stop();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isEnterBackground);
		// Both the stop and the screen off happen, yet onLuaPause is reported only once.
		assertEquals(1, Collections.frequency(Game.engineCalls(), "CommonUtils.onLuaPause()"));
		assertTrue(Game.engineCalls().containsAll(Arrays.asList("VideoEngine.pause()", "AudioEngine.pause()")));
		assertTrue(sensors.getListeners().isEmpty());
		assertEquals(LocalPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Exactly one service was started.
		assertNull(shadowOf(app).getNextStartedService());

		ShadowLog.clear();
		controller.restart().resume();
		assertFalse(game.isEnterBackground);
		assertEquals(1, Collections.frequency(Game.engineCalls(), "CommonUtils.onLuaResume()"));
		assertTrue(Game.engineCalls().containsAll(Arrays.asList("VideoEngine.resume()", "AudioEngine.resume()")));
		// The listener comes back on resume because the accelerometer was enabled before
		// backgrounding.
		assertEquals(1, sensors.getListeners().size());
		assertEquals(LocalPushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		ShadowLog.clear();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// Screen off in the foreground gives the one onLuaPause report and no video or audio
		// pause.
		assertEquals(Collections.singletonList("CommonUtils.onLuaPause()"), Game.engineCalls());
	}

	@Test
	public void accelerationReachesTheEngineInGWithInvertedAxesWhileEnabled() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		GameActivity game = Game.start().get();

		game.enableAccelerometer(true, 60);
		assertEquals(1, sensors.getListeners().size());
		ShadowLog.clear();
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {9.81f, -4.905f, 0.981f}).build());
		assertEquals(Collections.singletonList("GL2JNILib.accelerometerEvent(-1.0000, 0.5000, -0.1000)"), Game.engineCalls());

		game.enableAccelerometer(false, 60);
		assertTrue(sensors.getListeners().isEmpty());
	}
}
