/*
 * Timer task run every 100 ms while video is off. It pushes one blank frame to the shared media
 * stack per run and counts the run.
 */
package com.sydalia.ovx;

import com.sydalia.stack.OVXLog;

import java.util.TimerTask;

final class BlankPacketTask extends TimerTask {
   final OVXView view;

   BlankPacketTask(OVXView view) {
      this.view = view;
   }

   public final void run() {
      OVXLog.d("INDUS", "Sending Custom Blank Packet ");
      if(OVXView.mediaStack != null) {
         // The frame is built on the first run with a media stack and reused after that.
         // createBlankPacketBytes also sets bytelength.
         if(this.view.blankPacketBytes == null) {
            this.view.createBlankPacketBytes();
            OVXLog.d("INDUS", "bytes are not null");
         }

         OVXView.mediaStack.pushCustomBlankPacket(this.view.blankPacketBytes, this.view.bytelength);
      }

      // Counted even when no media stack exists and nothing was pushed.
      ++this.view.mCustomCountBlankPacket;
   }
}
