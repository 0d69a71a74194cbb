/*
 * Runs on its own thread once a call is accepted. It makes sure the media engine exists, then
 * enters the call.
 */
package com.sydalia.ovx;

import com.sydalia.stack.OVXLog;

final class CallStarter implements Runnable {
   final OVXView view;
   private final String message;

   CallStarter(OVXView view, String message) {
      this.view = view;
      this.message = message;
   }

   public final void run() {
      Engine engine = Engine.getInstance();
      OVXLog.d("INDUS", "after calling getInstance()");
      // start is synchronized and rechecks mediaStack, so two starters racing past this test still
      // create only one MediaStack.
      if(!engine.isStarted()) {
         OVXLog.d("INDUS", "Starting Engine");
         engine.start();
      } else {
         OVXLog.d("INDUS", "Engine already started");
      }

      this.view.engineStarted = true;
      // enterCall only posts to the UI thread, so inCall turns true later.
      OVXView.enterCall(this.view, this.message);

   }
}
