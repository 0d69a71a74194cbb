/*
 * Drives OVXView end to end under Robolectric, with a second WebSocket client on the loopback OPX
 * pipe acting as the remote phone. Each test starts from a fresh activity and view, with the
 * static call flag and media stack cleared. It waits for registration and for the peer's greeting,
 * then clicks menu items by label and checks what the peer receives, the static state and the
 * latest dialog. UI-thread work is posted, so waits idle the main looper before reading state.
 */
package com.sydalia.ovx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import opx.OPXService;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class OVXViewTest {
   private OVXView view;
   private AudioManager audio;
   private final BlockingQueue<String> peerReceived = new LinkedBlockingQueue<>();
   private WebSocketClient peer; // the remote phone

   @Before
   public void start() throws Exception {
      String domain = OPXService.startOnce();
      // Statics survive between tests. Clearing them starts each test idle with no engine, so
      // Engine.isStarted is false until a call begins.
      OVXView.inCall = false;
      OVXView.mediaStack = null;
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      audio = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
      view = new OVXView(activity, "<ovx width=\"176\" height=\"144\"><userid>alice</userid></ovx>");
      // Registration happens on the constructor's background thread, so it is awaited here.
      await(() -> view.opx_registered);
      peer = new WebSocketClient(URI.create("ws://" + domain + "/msgpipe")) {
         @Override public void onOpen(ServerHandshake handshake) {}
         @Override public void onMessage(String message) { peerReceived.add(message); }
         @Override public void onClose(int code, String reason, boolean remote) {}
         @Override public void onError(Exception error) {}
      };
      peer.connectBlocking();
      // Consumes the pipe's greeting, whose fromid is SERVER, which confirms the peer is
      // connected.
      expect("SERVER");
   }

   @After
   public void stop() {
      // Closes both clients. The OPX service is started once per JVM and stays up.
      view.connection.disconnect();
      peer.close();
   }

   /**
    * Polls up to 500 times, 10 ms apart, idling the main looper each time so runOnUiThread tasks
    * run. Fails if the condition is still false.
    */
   private static void await(BooleanSupplier condition) throws InterruptedException {
      for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(condition.getAsBoolean());
   }

   /**
    * Discards messages that lack the text, and fails after 5 seconds with no new message. Matched
    * messages are consumed, so each expect sees only what arrived after the last match.
    */
   private String expect(String text) throws InterruptedException {
      for(String message; (message = peerReceived.poll(5, TimeUnit.SECONDS)) != null; ) {
         if(message.contains(text)) {
            return message;
         }
      }
      throw new AssertionError("the peer got no " + text);
   }

   private void peerSends(String msg) {
      // Hand-built JSON in the same fromid/msg shape that OVXView.send produces. The pipe relays
      // it to the view's connection.
      peer.send("{\"fromid\":\"bob\",\"msg\":\"" + msg + "\"}");
   }

   private void enterCall() throws InterruptedException {
      // A peer request while idle starts the engine and enters the call.
      peerSends("MSG_REQUEST");
      await(() -> OVXView.inCall);
   }

   private static AlertDialog dialog() {
      return ShadowAlertDialog.getLatestAlertDialog();
   }

   private static List<CharSequence> items() {
      return Arrays.asList(shadowOf(dialog()).getItems());
   }

   private static void click(String label) {
      // indexOf gives -1 for a label that is not in the list.
      shadowOf(dialog()).clickOnItem(items().indexOf(label));
   }

   @Test
   public void startConnectsAndRegistersWithOpx() {
      assertTrue(view.opx_connected && view.opx_registered);
   }

   @Test
   public void controlMenuFollowsTheCallState() throws Exception {
      view.showMenu();
      assertEquals(List.of("Call", "Exit", "About", "Options"), items());
      enterCall();
      // enterCall rebuilt the open menu. Speaker off, mic unmuted and video on give these labels.
      assertEquals(List.of("End Call", "Speaker", "Switch Camera", "Options", "Mute", "Exit", "Video Off", "About"), items());
   }

   @Test
   public void placedCallStartsWhenThePeerAnswers() throws Exception {
      view.showMenu();
      click("Call");
      // The request carries the view's configured userid as fromid.
      assertTrue(expect("MSG_REQUEST").contains("\"fromid\":\"alice\""));
      peerSends("MSG_RESPONSE");
      await(() -> OVXView.inCall);
      // The answer completed the future, and CallStarter created the media stack.
      assertTrue(view.callRequestFuture.isDone() && view.engineStarted && Engine.getInstance().isStarted());
   }

   @Test
   public void incomingCallIsAnswered() throws Exception {
      enterCall();
      expect("MSG_RESPONSE");
      assertTrue(view.engineStarted && Engine.getInstance().isStarted());
   }

   @Test
   public void unansweredCallTimesOutAndALateAnswerIsIgnored() throws Exception {
      view.showMenu();
      click("Call");
      expect("MSG_REQUEST");
      // Fails the future instead of waiting 60 seconds. CallRequestTimeout then gets an
      // ExecutionException and sends MSG_EXIT.
      view.callRequestFuture.completeExceptionally(new TimeoutException());
      expect("MSG_EXIT");
      assertTrue(view.isCallRequestTimedOut);
      // The future is already done, so complete returns false and the late answer starts nothing.
      // The sleep and idle give a wrongly started call time to show.
      peerSends("MSG_RESPONSE");
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(OVXView.inCall || view.engineStarted);
   }

   @Test
   public void callEndsFromEitherSide() throws Exception {
      view.showMenu();
      enterCall();
      click("End Call");
      expect("MSG_EXIT");
      // resetCallState rebuilt the open menu with the idle list.
      assertEquals("Call", items().get(0));
      enterCall();
      // A peer exit resets the state as well.
      peerSends("MSG_EXIT");
      await(() -> !OVXView.inCall);
   }

   @Test
   public void speakerToggles() throws Exception {
      view.showMenu();
      enterCall();
      click("Speaker");
      assertTrue(audio.isSpeakerphoneOn());
      // Speaker on with mic unmuted shows the speakerphone icon.
      assertEquals(android.R.drawable.stat_sys_speakerphone, shadowOf(dialog()).getIconId());
      click("Headset");
      assertFalse(audio.isSpeakerphoneOn());
      assertEquals(android.R.drawable.sym_action_call, shadowOf(dialog()).getIconId());
   }

   @Test
   public void muteToggles() throws Exception {
      view.showMenu();
      enterCall();
      click("Mute");
      assertTrue(audio.isMicrophoneMute());
      // Mute outranks speaker when picking the icon.
      assertEquals(android.R.drawable.stat_notify_call_mute, shadowOf(dialog()).getIconId());
      click("Unmute");
      assertFalse(audio.isMicrophoneMute());
      // Index 4 is the Mute/Unmute slot in the in-call list.
      assertEquals("Mute", items().get(4));
   }

   @Test
   public void switchCameraAlternatesFrontAndBack() throws Exception {
      view.showMenu();
      enterCall();
      click("Switch Camera");
      // The media stack starts facing front, so one switch gives back.
      assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, OVXView.mediaStack.camera);
      click("Switch Camera");
      assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, OVXView.mediaStack.camera);
   }

   @Test
   public void videoOffSendsBlankFramesUntilVideoOn() throws Exception {
      // Refused while no call is up.
      assertThrows(OVXException.class, () -> view.setVideoMute(true));
      view.showMenu();
      enterCall();
      click("Video Off");
      // Pushes come every 100 ms, so two show that the timer repeats.
      await(() -> OVXView.mediaStack.packetsSent >= 2);
      // 176×144 gives 25344 bytes, plus half as many again: 38016.
      assertEquals(176 * 144 * 3 / 2, view.bytelength);
      assertEquals(16, view.blankPacketBytes[0]);
      assertEquals((byte)128, view.blankPacketBytes[view.bytelength - 1]);
      click("Video On");
      int sent = OVXView.mediaStack.packetsSent;
      Thread.sleep(300);
      // cancel does not stop a run in progress, so one more push is allowed.
      assertTrue(OVXView.mediaStack.packetsSent <= sent + 1);
      assertEquals("Video Off", items().get(6));
   }

   @Test
   public void aboutShowsSdkAndAppAndClosesOnClick() {
      view.showMenu();
      AlertDialog menu = dialog();
      click("About");
      String about = items().get(0).toString();
      // Under Robolectric the app label comes out as the default package name, right after the SDK
      // banner.
      assertTrue(about.startsWith("OVX SDK by Acme Labs\n  Version : 2.0.0\n  Build :20140425\n\norg.robolectric.default"));
      // Opening About closed the menu.
      assertFalse(menu.isShowing());
      // About was opened with handleSelection false, so clicking its only item just closes it.
      shadowOf(dialog()).clickOnItem(0);
      assertFalse(dialog().isShowing());
   }

   @Test
   public void optionsListTheSettingsInForce() {
      view.showMenu();
      click("Options");
      // DeviceModelTask, run on the constructor's timer, stored the model that Robolectric
      // reports.
      assertEquals(List.of("User: alice", "Video size: 176x144", "Device model: robolectric", "Connected: true",
            "Registered: true"), items());
   }

   @Test
   public void exitEndsTheCallAndDisconnects() throws Exception {
      view.showMenu();
      enterCall();
      click("Exit");
      expect("MSG_EXIT");
      // Exit sent MSG_EXIT, reset the call flag and closed the menu.
      assertFalse(OVXView.inCall || dialog().isShowing());
      // Registration drops after the disconnect, and call() then throws.
      await(() -> !view.opx_registered);
      assertThrows(OVXException.class, view::call);
   }

   @Test
   public void deviceModelIsTrimmedOrUnknown() {
      // Runs the task inline rather than on a timer, so the result can be read at once.
      ShadowBuild.setModel("  Pixel 9 ");
      new DeviceModelTask().run();
      assertEquals("Pixel 9", OVXView.deviceModel);
      ShadowBuild.setModel(" ");
      new DeviceModelTask().run();
      assertEquals("unknown", OVXView.deviceModel);
   }

   @Test
   public void parseOvxReadsSettingsAndRefusesDoctype() {
      assertEquals("alice", ParseOVX.getTagValue("userid"));
      assertEquals(144, ParseOVX.getRootIntAttribute("height"));
      // The test expects the lookup, not setXmlData, to throw on XML with a DOCTYPE. Settings are
      // static; the next @Before loads the valid XML again.
      ParseOVX.setXmlData("<!DOCTYPE ovx><ovx><userid>mallory</userid></ovx>");
      assertThrows(IllegalArgumentException.class, () -> ParseOVX.getTagValue("userid"));
      // Malformed XML with an unclosed tag is expected to throw the same way.
      ParseOVX.setXmlData("<ovx width=\"176\"><userid>alice</ovx>");
      assertThrows(IllegalArgumentException.class, () -> ParseOVX.getRootIntAttribute("width"));
   }
}
