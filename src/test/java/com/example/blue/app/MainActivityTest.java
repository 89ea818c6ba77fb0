/*
 * Drives MainActivity under Robolectric: the shadow adapter plays the phone's radio, broadcasts
 * sent to the application play discovery, and the shadow socket for ADDRESS plays the remote
 * device. The click and broadcast helpers idle the main looper so posted work runs at once.
 * waitFor polls for work finished on background threads, such as connecting and sending. ADDRESS,
 * socket and waitFor are public and static so that BluetoothServiceTest can share them.
 */
package com.example.blue.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

/** What the app does, with Robolectric's shadows as the phone's radio and the remote device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
   /**
    * Every found device and every connection in these tests uses this address.
    */
   public static final String ADDRESS = "00:11:22:33:44:55";
   private BluetoothAdapter adapter;
   private ActivityController<MainActivity> controller;
   private MainActivity activity;

   @Before
   public void setUp() {
      adapter = BluetoothAdapter.getDefaultAdapter();
   }

   @Test
   public void startShowsTheScreenTurnsBluetoothOnAndAsksForLocation() throws Exception {
      // Bluetooth is off before start, so the enabled check below shows that starting turns it on.
      shadowOf(adapter).setEnabled(false);
      start();
      for (int id : new int[] { R.id.btn_quit, R.id.btn_scan, R.id.lv, R.id.btn_up, R.id.btn_f8 }) {
         assertEquals(View.VISIBLE, view(id).getVisibility());
      }
      assertEquals(View.GONE, view(R.id.btn_disconnect).getVisibility());
      assertTrue(adapter.isEnabled());
      // Passes once the next started activity is the permission library's BridgeActivity.
      waitFor(() -> {
         Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
         return started != null && BridgeActivity.class.getName().equals(started.getComponent().getClassName());
      });
   }

   @Test
   public void scanListsEachDeviceOnceAndASecondTapCancelsWithBluetoothOn() {
      start();
      // Turned off after start so the scan tap finds it off and answers with a toast instead of
      // discovering.
      shadowOf(adapter).setEnabled(false);
      click(R.id.btn_scan);
      assertFalse(adapter.isDiscovering());
      assertEquals("请打开蓝牙开关", ShadowToast.getTextOfLatestToast());
      shadowOf(adapter).setEnabled(true);
      click(R.id.btn_scan);
      assertTrue(adapter.isDiscovering());
      broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
      SwipeRefreshLayout srl = (SwipeRefreshLayout) view(R.id.srl);
      assertTrue(srl.isRefreshing());
      // The same device is found twice but listed once.
      found();
      found();
      ListView lv = (ListView) view(R.id.lv);
      assertEquals(1, lv.getAdapter().getCount());
      View row = lv.getAdapter().getView(0, null, lv);
      assertEquals("Robot", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
      assertEquals(ADDRESS, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

      // A second tap cancels discovery; the finished broadcast is then sent by the test, and after
      // it the refresh indicator stops.
      click(R.id.btn_scan);
      assertFalse(adapter.isDiscovering());
      broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
      assertFalse(srl.isRefreshing());
   }

   @Test
   public void connectShowsDisconnectAndHidesTheList() throws Exception {
      InputStream sink = connect();
      assertEquals(View.GONE, view(R.id.lv).getVisibility());
      assertEquals(View.VISIBLE, view(R.id.btn_disconnect).getVisibility());
      // The dialog shown while connecting is closed once the connection succeeds.
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
      assertEquals(activity.getString(R.string.connection_succeed), ShadowToast.getTextOfLatestToast());

      // btn_f1 is expected to send the byte 'A', which the sink then yields.
      click(R.id.btn_f1);
      assertEquals('A', sink.read());
   }

   @Test
   public void connectFailureShowsTheListAgain() throws Exception {
      // The shadow's connect throws this once the socket is closed.
      BluetoothSocket socket = socket();
      shadowOf(socket).setConnectException(new IOException("refused"));
      socket.close();
      tapTheDevice();
      ListView lv = (ListView) view(R.id.lv);
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      // The failure comes back from the connecting thread, so the dialog is awaited rather than
      // checked at once.
      waitFor(() -> !dialog.isShowing());
      assertEquals(View.VISIBLE, lv.getVisibility());
      assertEquals(View.GONE, view(R.id.btn_disconnect).getVisibility());
      assertEquals(activity.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void keysWithoutAConnectionToast() {
      start();
      click(R.id.btn_f1);
      assertEquals("请先连接蓝牙设备", ShadowToast.getTextOfLatestToast());
      // Reset so that the next assertion sees a toast raised by btn_left, not the one left from
      // btn_f1.
      ShadowToast.reset();
      click(R.id.btn_left);
      assertEquals("请先连接蓝牙设备", ShadowToast.getTextOfLatestToast());
   }

   @Test
   public void longPressWithoutAConnectionToastsAndNoClickFollows() {
      start();
      View f1 = view(R.id.btn_f1);
      touch(f1, MotionEvent.ACTION_DOWN);
      // Idling past the long-press timeout lets the long press fire while the finger is still
      // down.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
      assertEquals("请先连接蓝牙设备", ShadowToast.getTextOfLatestToast());
      touch(f1, MotionEvent.ACTION_UP);
      shadowOf(Looper.getMainLooper()).idle();
      // One toast in all: the release after the long press adds no click toast.
      assertEquals(1, ShadowToast.shownToastCount());
   }

   @Test
   public void heldArrowRepeatsItsCommandUntilReleasedOrCancelled() throws Exception {
      InputStream sink = connect();
      View up = view(R.id.btn_up);
      // The same hold is tried twice, ended first by a release and then by a cancel.
      for (int end : new int[] {MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
         touch(up, MotionEvent.ACTION_DOWN);
         // A pipe refuses reads once its last writer has ended, so the new thread writes first.
         waitFor(() -> sink.available() >= 3);
         for (int i = 0; i < 3; i++) {
            assertEquals('0', sink.read());
         }
         touch(up, end);
         // What was sent before the release drains, and then the sending thread ends.
         waitFor(() -> {
            while (sink.available() > 0) {
               assertEquals('0', sink.read());
            }
            // Passes only when no thread of type SendThread is alive, so the repeating stops with
            // the touch.
            return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof SendThread);
         });
      }
   }

   @Test
   public void disconnectBringsTheListBack() throws Exception {
      connect();
      click(R.id.btn_disconnect);
      waitFor(() -> view(R.id.lv).getVisibility() == View.VISIBLE);
      assertEquals(View.GONE, view(R.id.btn_disconnect).getVisibility());
   }

   @Test
   public void aConnectionThatTheDeviceDropsBringsTheListBack() throws Exception {
      connect();
      // Closing the feeder ends the socket's stream, as when the device drops the link.
      shadowOf(socket()).getInputStreamFeeder().close();
      waitFor(() -> view(R.id.lv).getVisibility() == View.VISIBLE);
      assertEquals(View.GONE, view(R.id.btn_disconnect).getVisibility());
   }

   @Test
   public void quitFinishesAndStopsTheSearch() {
      start();
      click(R.id.btn_scan);
      click(R.id.btn_quit);
      assertTrue(activity.isFinishing());
      // Destroying the activity stops discovery; a later FOUND broadcast then adds no row, so the
      // search receiver is gone too.
      controller.pause().stop().destroy();
      assertFalse(adapter.isDiscovering());
      found();
      assertEquals(0, ((ListView) view(R.id.lv)).getAdapter().getCount());
   }

   private void start() {
      // setup takes the activity through create, start and resume so that its views are ready.
      controller = Robolectric.buildActivity(MainActivity.class).setup();
      activity = controller.get();
   }

   /**
    * Scans, lets the device be found, and taps its row at position 0.
    */
   private void tapTheDevice() {
      start();
      click(R.id.btn_scan);
      found();
      ((ListView) view(R.id.lv)).performItemClick(view(R.id.lv), 0, 0);
   }

   /** Starts the app and connects to the device; returns what the app sends it. */
   private InputStream connect() throws Exception {
      tapTheDevice();
      waitFor(() -> view(R.id.btn_disconnect).getVisibility() == View.VISIBLE);
      return shadowOf(socket()).getOutputStreamSink();
   }

   /** The socket that every device hands out within one test. */
   public static BluetoothSocket socket() throws IOException {
      // The UUID string is the one BluetoothService connects with, so this returns the socket the
      // app uses.
      return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
   }

   private View view(int id) {
      return activity.findViewById(id);
   }

   private void click(int id) {
      view(id).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   private void touch(View view, int action) {
      // A touch at (1, 1) with zero times; unlike click it does not idle the looper, so callers
      // idle where needed.
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
   }

   private void found() {
      BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
      shadowOf(device).setName("Robot");
      broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
   }

   private void broadcast(Intent intent) {
      // sendBroadcast only queues delivery; idling the main looper runs the receivers.
      RuntimeEnvironment.getApplication().sendBroadcast(intent);
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Runs the main looper until the condition holds, for at most five seconds. */
   public static void waitFor(Callable<Boolean> condition) throws Exception {
      // The condition is tested before each idle, so one already true returns without idling. Each
      // miss sleeps 10 ms to let background threads progress, and after 5000 ms the assertion
      // fails with "timed out".
      long end = System.currentTimeMillis() + 5000;
      while (!condition.call()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
   }
}
