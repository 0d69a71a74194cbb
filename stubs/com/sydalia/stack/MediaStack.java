// Stand-in for the native media stack (a device): counts the blank frames that would go out,
// flips Android's speakerphone and keeps the camera in use.
package com.sydalia.stack;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;

public class MediaStack {
   private final AudioManager audioManager;
   public volatile int packetsSent;
   public int camera = Camera.CameraInfo.CAMERA_FACING_FRONT;

   public MediaStack(Context context) {
      this.audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
   }

   public void pushCustomBlankPacket(byte[] packet, int length) {
      this.packetsSent++;
   }

   public void toggleSpeakerphone() {
      this.audioManager.setSpeakerphoneOn(!this.audioManager.isSpeakerphoneOn());
   }
}
