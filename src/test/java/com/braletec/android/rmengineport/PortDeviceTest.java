package com.braletec.android.rmengineport;

import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.braletec.android.richmedia.AppConfig;
import com.braletec.android.rmengineport.avengine.AudioChannel;
import com.braletec.android.rmengineport.avengine.CameraAVEngine;
import com.braletec.android.rmengineport.avengine.VideoPlayer;
import com.braletec.android.rmengineport.mobileextension.AccelerometerManager;
import com.braletec.android.rmengineport.mobileextension.MailBox;
import com.braletec.android.rmengineport.mobileextension.SmsSender;
import com.braletec.android.rmengineport.mobileextension.VibratorManager;
import com.braletec.android.rmengineport.mobileextension.VoiceCall;
import com.braletec.android.rmengineport.mobileextension.gpslocation.GPSManager;
import com.braletec.android.rmengineport.mobileextension.magneticfield.MagneticFieldManager;
import com.braletec.android.rmenginesdk.RichMediaStart;
import com.braletec.android.rmenginesdk.ShadowRMEInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs D22 to D24: media, sensors and place, phone, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class PortDeviceTest {
	/**
	 * Application context used to reach system services and the content resolver.
	 */
	private Context app;

	@Before
	public void launch() throws Exception {
		RichMediaStart.launch();
		// Settles the first pending prompt with a grant before each test body runs.
		RichMediaStart.play("answer grant");
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void close() throws Exception {
		RichMediaStart.close();
	}

	/**
	 * True when ShadowRMEInterface recorded exactly this line.
	 */
	private static boolean logged(String line) {
		return ShadowRMEInterface.lines.contains(line);
	}

	@Test
	public void audioChannelPlaysPcmAtTheEngineVolume() throws Exception {
		// Opens a channel at 44100 Hz with 2 as the second argument; all 4410 written shorts are
		// accepted.
		assertTrue(AudioChannel.initAudioChannel(44100, 2));
		AudioChannel.play();
		short[] pcm = new short[4410];
		assertEquals(4410, AudioChannel.write(pcm, 0, pcm.length));
		// An engine volume of 5 must set the music stream to half of AppConfig.maxVolume, integer
		// division included.
		AudioChannel.setVolume(5);
		AudioManager audio = app.getSystemService(AudioManager.class);
		assertEquals(AppConfig.maxVolume / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		AudioChannel.stop();
		AudioChannel.release();
	}

	@Test
	public void videoPlayerOpensPlaysAndReportsEvents() throws Exception {
		// Registers a fake media at this URL for ShadowMediaPlayer with a 5000 ms duration and a
		// 10 ms preparation delay, so openURL and getDuration have something to read.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/bill.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 10));
		VideoPlayer player = new VideoPlayer();
		player.construct(3);
		assertEquals(0, player.openURL("https://media.example/bill.mp4"));
		assertEquals(0, player.playAt(0));
		// run() is called after each 50 ms pump so queued player events reach the engine callback;
		// twenty rounds give about one second.
		for (int i = 0; i < 20; i++) {
			RichMediaStart.pump(50);
			player.run();
		}
		// The first number in the line is the id given to construct; the recorded lines are shown
		// if it is missing.
		assertTrue(ShadowRMEInterface.lines.toString(), logged("AndroidAVEngine.onEvent 3 0 1"));
		assertEquals(5000, player.getDuration());
		// A string that is no URL returns 9.
		assertEquals(9, player.openURL("no such media"));
		player.stop();
		player.destroy();
	}

	@Test
	public void cameraEnginePreviewsAndCapturesAJpeg() throws Exception {
		CameraAVEngine.construct(4);
		assertEquals(0, CameraAVEngine.openURL("camera://back"));
		assertEquals(0, CameraAVEngine.playAt(0));
		assertEquals(0, CameraAVEngine.getCapture());
		// A second capture while the first is still pending returns 19.
		assertEquals(19, CameraAVEngine.getCapture());
		RichMediaStart.pump(100);
		CameraAVEngine.run();
		// After a pump and run, the capture event for id 4 is logged, and the saved file must
		// begin with the JPEG start-of-image marker FF D8.
		assertTrue(ShadowRMEInterface.lines.toString(), logged("CameraAVEngine.onEvent 4 10 0"));
		File jpeg = new File(CameraAVEngine.getCaptureFileName());
		byte[] head = new byte[2];
		try (java.io.InputStream in = new java.io.FileInputStream(jpeg)) {
			in.read(head);
		}
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, head);
		CameraAVEngine.close();
		CameraAVEngine.destroy();
	}

	@Test
	public void sensorsReportWhatTheDeviceMeasures() throws Exception {
		ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		// X reads 0 before any event; then one standard gravity on X reads -100 and minus half of
		// it on Z reads 50, so each axis is negated and scaled to 100 per g.
		assertEquals(0, AccelerometerManager.getX());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { SensorManager.STANDARD_GRAVITY, 0, -SensorManager.STANDARD_GRAVITY / 2 }).build());
		assertEquals(-100, AccelerometerManager.getX());
		assertEquals(50, AccelerometerManager.getZ());
		AccelerometerManager.stop(app);

		float[] data = new float[8];
		int[] field = new int[1];
		// With no magnetic sensor present, reading returns 3 and starting returns 1; once one is
		// added, starting returns 0.
		assertEquals(3, MagneticFieldManager.getMagneticFieldData(data, field));
		assertEquals(1, MagneticFieldManager.startMagneticFieldManager(0));
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(compass);
		assertEquals(0, MagneticFieldManager.startMagneticFieldManager(0));
		// After one event of (20, -5, 40), the first value 20 is read back as 20000, a factor of
		// 1000, and field holds 0x87.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] { 20, -5, 40 }).setTimestamp(1).build());
		assertEquals(0, MagneticFieldManager.getMagneticFieldData(data, field));
		assertEquals(0x87, field[0]);
		assertEquals(20000, data[0], 0.01);
		MagneticFieldManager.stopMagneticFieldManager();
	}

	@Test
	public void gpsStartsAsksPermissionAndReadsTheLocation() throws Exception {
		LocationManager locations = app.getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Polled before any start: no location yet.
		ReflectionHelpers.setStaticField(GPSManager.class, "locationManager", null);
		assertEquals(6, GPSManager.getGPSLocation()[0]);
		assertEquals(0, GPSManager.startGPS());
		// Started but without a fix, the poll returns 3.
		assertEquals(3, GPSManager.getGPSLocation()[0]);
		RichMediaStart.play("answer grant");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.8566);
		here.setLongitude(2.3522);
		here.setAccuracy(5);
		here.setTime(1000);
		// The pumped fix is read back scaled: latitude 48.8566 becomes 488566000 in fix[3] and
		// longitude 2.3522 becomes 23522000 in fix[2], both times 10^7, and accuracy 5 becomes 500
		// in fix[4]; fix[1] must equal 51.
		shadowOf(locations).simulateLocation(here);
		RichMediaStart.pump(100);
		int[] fix = GPSManager.getGPSLocation();
		assertEquals(0, fix[0]);
		assertEquals(488566000, fix[3]);
		assertEquals(23522000, fix[2]);
		assertEquals(500, fix[4]);
		assertEquals(16 + 2 + 1 + 32, fix[1]);
		GPSManager.stopGPS();
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// A start after a stop registers again; with both providers off it is reported and undone.
		assertEquals(0, GPSManager.startGPS());
		assertEquals(3, GPSManager.getGPSLocation()[0]);
		// The pump lets the new start find both providers off, turning 3 into 2.
		RichMediaStart.pump(100);
		assertEquals(2, GPSManager.getGPSLocation()[0]);
		GPSManager.stopGPS();
		// A refused permission ends the start, so a later start asks again.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		assertEquals(0, GPSManager.startGPS());
		RichMediaStart.play("answer deny");
		assertEquals(0, GPSManager.startGPS());
		GPSManager.stopGPS();
	}

	@Test
	public void phoneVibratesSendsSmsAndCalls() throws Exception {
		// A 300 ms vibration reaches the vibrator shadow unchanged.
		assertEquals(0, VibratorManager.vibrate(300));
		assertEquals(300, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals(0, SmsSender.sendSMS("5551234", "Paid"));
		// The text goes out through the multipart send, whose last destination is checked.
		assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
		// makeCall returns 0 before the permission answer; after the grant a CALL intent appears,
		// with the space in the number encoded as %20.
		assertEquals(0, VoiceCall.makeCall("555 1234"));
		RichMediaStart.play("answer grant");
		assertTrue(RichMediaStart.intents.toString(), RichMediaStart.intents.stream()
				.anyMatch(i -> "android.intent.action.CALL".equals(i.getAction()) && "tel:555%201234".equals(i.getDataString())));
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// With no phone hardware the call returns 8.
		assertEquals(8, VoiceCall.makeCall("5551234"));
	}

	@Test
	public void mailBoxListsGetsUpdatesAndDeletesMessages() throws Exception {
		Uri sms = Uri.parse("content://sms");
		ContentValues message = new ContentValues();
		message.put("type", 1);
		message.put("read", 0);
		message.put("address", "5551234");
		message.put("body", "Your bill is ready");
		message.put("date", 1700000000000L);
		// Inserts one received (type 1), unread SMS row for MailBox to find.
		app.getContentResolver().insert(sms, message);
		assertTrue(MailBox.listEntries(7, 8));
		// The entry id is the text after the 25-character prefix "MailBox.onEntryFound 7 8 ".
		int id = Integer.parseInt(ShadowRMEInterface.lines.stream().filter(l -> l.startsWith("MailBox.onEntryFound 7 8 ")).findFirst().get().substring(25));
		Object[] entry = MailBox.getEntry(id);
		// getEntry gives body, address, the date in seconds (1700000000000 ms / 1000) and read
		// flag 0 at indexes 1 to 4.
		assertEquals("Your bill is ready", entry[1]);
		assertEquals("5551234", entry[2]);
		assertEquals(1700000000, entry[3]);
		assertEquals(0, entry[4]);
		// Marking the entry read sets the row's read column to 1.
		assertEquals(0, MailBox.updateEntry(id, true));
		try (android.database.Cursor cursor = app.getContentResolver().query(sms, new String[] { "read" }, null, null, null)) {
			cursor.moveToFirst();
			assertEquals(1, cursor.getInt(0));
		}
		// The first delete returns 0 and a second on the same id returns 4; -1 is neither a
		// readable entry nor a valid object id.
		assertEquals(0, MailBox.deleteEntry(id));
		assertEquals(4, MailBox.deleteEntry(id));
		assertNull(MailBox.getEntry(-1));
		assertFalse(MailBox.isValidObjectId(-1));
	}
}
