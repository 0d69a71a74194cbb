/*
 * Turns text from the message pipe into call actions. A request while idle, or the first answer to
 * a pending request, starts a call on a new thread. An exit message resets the call, and server
 * text is only logged.
 */
package com.sydalia.ovx;

import com.sydalia.stack.OVXLog;

final class CallListener {
   private final OVXView view;

   CallListener(OVXView view) {
      this.view = view;
   }

   void handleServerMessage(String message) {
      OVXLog.d("INDUS", "Server message:" + message);
   }

   void handlePeerMessage(String message) {
      boolean incoming = message.contains("MSG_REQUEST") && !OVXView.inCall;
      // complete returns true only for the first completion, so an answer after a timeout or a
      // second answer starts nothing. A request while already in a call is ignored too.
      boolean answered = message.contains("MSG_RESPONSE") && this.view.callRequestFuture != null
            && this.view.callRequestFuture.complete(message);
      if(incoming || answered) {
         new Thread(new CallStarter(this.view, message)).start();
      } else if(message.contains("MSG_EXIT")) {
         this.view.resetCallState();
      }
   }
}
