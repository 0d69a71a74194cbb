/*
 * Entry point of the SDK and holder of the state the other classes share. The constructor records
 * the activity, loads the XML settings, reads the device model on a timer and opens the
 * WebSocketConnection on a background thread. A placed call goes from call() sending MSG_REQUEST,
 * through CallListener and CallStarter, to enterCall setting inCall on the UI thread; exitCall and
 * resetCallState undo it. The control menu is a dialog that refreshControls rebuilds after state
 * changes, so its labels track the speaker, mute and video state.
 */
package com.sydalia.ovx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;

import com.sydalia.stack.MediaStack;
import com.sydalia.stack.OVXLog;

import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

public class OVXView {
   /**
    * These statics are shared process-wide. Each new OVXView overwrites parentActivity and
    * ovx_instance, and the static helpers act on the latest instance.
    */
   static MediaStack mediaStack;
   static String deviceModel;
   static Activity parentActivity;
   static volatile boolean inCall;
   static OVXView ovx_instance;

   /**
    * Created anew by each call() and completed by CallListener with the peer's answer. Completing
    * it exceptionally makes CallRequestTimeout give up at once.
    */
   CompletableFuture<String> callRequestFuture;
   boolean isCallRequestTimedOut;
   /**
    * Assigned only together in createBlankPacketBytes, so bytelength is the array's length once
    * the frame exists.
    */
   byte[] blankPacketBytes;
   int bytelength;
   int mCustomCountBlankPacket;
   /**
    * True while the blank-frame timer runs. This is what "video off" means for the menu and for
    * MenuClickListener.
    */
   volatile boolean isPacketTimerSet;
   boolean engineStarted;
   volatile boolean opx_connected;
   volatile boolean opx_registered;
   final CallListener callListener;
   /**
    * Assigned on the constructor's background thread, hence volatile. It stays null until that
    * thread runs.
    */
   volatile WebSocketConnection connection;
   private Timer packetTimer;
   private AlertDialog menuDialog;

   public OVXView(Activity activity, String settingsXml) {
      parentActivity = activity;
      ovx_instance = this;
      ParseOVX.setXmlData(settingsXml);
      // Timer(true) runs on a daemon thread, which does not keep the JVM alive.
      new Timer(true).schedule(new DeviceModelTask(), 0);
      // Set before the connect thread starts, so that thread sees it.
      this.callListener = new CallListener(this);
      new Thread(() -> {
         this.connection = new WebSocketConnection(this);
         this.connection.connect();
      }).start();
   }

   public void showMenu() {
      AudioManager audio = audioManager();
      // Labels show the current speaker, mute and video state. The order must match the cases in
      // MenuClickListener.
      CharSequence[] items = inCall
            ? new CharSequence[]{"End Call", audio.isSpeakerphoneOn() ? "Headset" : "Speaker", "Switch Camera", "Options",
                  audio.isMicrophoneMute() ? "Unmute" : "Mute", "Exit", this.isPacketTimerSet ? "Video On" : "Video Off", "About"}
            : new CharSequence[]{"Call", "Exit", "About", "Options"};
      // Kept so that refreshControls and updateSpeakerIcon can reach the open menu.
      this.menuDialog = showDialog(this, "OVX", items, true);
      updateSpeakerIcon();
   }

   static AlertDialog showDialog(OVXView view, String title, CharSequence[] items, boolean handleSelection) {
      // Items get no listener of their own. The list view's item listener instead builds a fresh
      // MenuClickListener for each click, passing the clicked position.
      AlertDialog dialog = new AlertDialog.Builder(parentActivity).setTitle(title).setItems(items, null).create();
      dialog.getListView().setOnItemClickListener(
            (list, itemView, position, id) -> new MenuClickListener(view, handleSelection, dialog).onClick(dialog, position));
      dialog.show();
      return dialog;
   }

   void call() throws OVXException {
      if(!this.opx_registered) {
         throw new OVXException("Not registered with OPX");
      }

      // The future must exist before MSG_REQUEST goes out, because CallListener ignores an answer
      // while it is null.
      this.callRequestFuture = new CompletableFuture<>();
      send("MSG_REQUEST");
      // With delay 0, the timeout task starts at once and blocks its timer thread for up to 60
      // seconds.
      new Timer(true).schedule(new CallRequestTimeout(this), 0);
   }

   static void enterCall(OVXView view, String message) {
      OVXLog.d("INDUS", "Entering call:" + message);
      // inCall changes on the UI thread, the same thread that rebuilds the menu.
      parentActivity.runOnUiThread(() -> {
         inCall = true;
         refreshControls();
      });
   }

   void exitCall() {
      // The peer is told first; local state is then reset on the UI thread.
      send("MSG_EXIT");
      resetCallState();
   }

   void resetCallState() {
      parentActivity.runOnUiThread(() -> {
         inCall = false;
         // Ending a call also stops any blank-frame timer, so the flag reads false for the next
         // call.
         stopBlankPackets();
         refreshControls();
      });
   }

   void setVideoMute(boolean mute) throws OVXException {
      if(!inCall) {
         throw new OVXException("Not in a call");
      }

      if(!mute) {
         stopBlankPackets();
      } else if(!this.isPacketTimerSet) {
         // A cancelled Timer cannot schedule again, so each mute makes a new one. It fires at once
         // and then every 100 ms.
         this.packetTimer = new Timer(true);
         this.packetTimer.schedule(new BlankPacketTask(this), 0, 100);
         this.isPacketTimerSet = true;
      }
      refreshControls();
   }

   private void stopBlankPackets() {
      if(this.packetTimer != null) {
         // cancel lets a run already in progress finish, so one more frame may still go out.
         this.packetTimer.cancel();
      }
      this.isPacketTimerSet = false;
   }

   void createBlankPacketBytes() {
      // The frame is width×height bytes of 16 followed by half as many bytes of 128. For 176×144
      // that is 25344 bytes of 16, and 38016 bytes in all.
      int lumaLength = ParseOVX.getRootIntAttribute("width") * ParseOVX.getRootIntAttribute("height");
      byte[] bytes = new byte[lumaLength * 3 / 2];
      Arrays.fill(bytes, 0, lumaLength, (byte)16);
      Arrays.fill(bytes, lumaLength, bytes.length, (byte)128);
      this.bytelength = bytes.length;
      this.blankPacketBytes = bytes;
   }

   static void toggleMute() {
      AudioManager audio = audioManager();
      audio.setMicrophoneMute(!audio.isMicrophoneMute());
   }

   void switchCamera() {
      // Only the stored facing changes. Front becomes back, and any other value becomes front.
      mediaStack.camera = mediaStack.camera == Camera.CameraInfo.CAMERA_FACING_FRONT
            ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
   }

   void onCameraSwitched() {
      refreshControls();
   }

   static void refreshControls() {
      // Rebuilds only a showing menu: dismiss it, then showMenu recreates it with current labels.
      // A hidden or never-built menu is left alone.
      AlertDialog menu = ovx_instance.menuDialog;
      if(menu != null && menu.isShowing()) {
         menu.dismiss();
         ovx_instance.showMenu();
      }
   }

   static void updateSpeakerIcon() {
      AudioManager audio = audioManager();
      // Needs a menu already built by showMenu. Mute takes precedence: a muted mic shows the mute
      // icon whatever the speaker state.
      ovx_instance.menuDialog.setIcon(audio.isMicrophoneMute() ? android.R.drawable.stat_notify_call_mute
            : audio.isSpeakerphoneOn() ? android.R.drawable.stat_sys_speakerphone : android.R.drawable.sym_action_call);
   }

   void showOptions() {
      showDialog(this, "Options", new CharSequence[]{"User: " + ParseOVX.getTagValue("userid"),
            "Video size: " + ParseOVX.getRootIntAttribute("width") + "x" + ParseOVX.getRootIntAttribute("height"),
            "Device model: " + deviceModel, "Connected: " + this.opx_connected, "Registered: " + this.opx_registered}, false);
   }

   static void exit(OVXView view) {
      // A live call is ended first, so the peer gets MSG_EXIT before the connection closes.
      if(inCall) {
         view.exitCall();
      }
      view.connection.disconnect();
      view.menuDialog.dismiss();
   }

   static String resolveDeviceModel(String model) {
      // For example, "  M1 " gives "M1" and "   " gives "unknown".
      return model.trim().isEmpty() ? "unknown" : model.trim();
   }

   private void send(String msg) {
      // Each message is a JSON object with the configured userid as fromid and the text as msg.
      // Map.of throws NullPointerException if the userid lookup gives null.
      this.connection.sendMessage(new JSONObject(Map.of("fromid", ParseOVX.getTagValue("userid"), "msg", msg)).toString());
   }

   private static AudioManager audioManager() {
      return (AudioManager)parentActivity.getSystemService(Context.AUDIO_SERVICE);
   }
}
