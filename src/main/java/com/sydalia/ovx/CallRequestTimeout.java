/*
 * Waits on a timer thread for up to 60 seconds for the peer to answer a placed call. If no answer
 * comes, it abandons the request.
 */
package com.sydalia.ovx;

import com.sydalia.stack.OVXLog;

import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class CallRequestTimeout extends TimerTask {
   final OVXView view;

   CallRequestTimeout(OVXView view) {
      this.view = view;
   }

   public final void run() {
      try {
         // Returns quietly once CallListener completes the future with the answer. A future
         // completed exceptionally lands in the ExecutionException branch at once, without waiting
         // out the 60 seconds.
         this.view.callRequestFuture.get(60L, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         // Every failure path does the same thing: flag the timeout, send MSG_EXIT to the peer and
         // put the UI back in the idle state.
         this.view.isCallRequestTimedOut = true;
         this.view.exitCall();
         this.view.resetCallState();
         OVXLog.e("INDUS", "Exception:" + e.getMessage());
      } catch (ExecutionException e) {
         this.view.isCallRequestTimedOut = true;
         this.view.exitCall();
         this.view.resetCallState();
         OVXLog.e("INDUS", "Exception:" + e.getMessage());
      } catch (TimeoutException e) {
         this.view.isCallRequestTimedOut = true;
         this.view.exitCall();
         this.view.resetCallState();
         OVXLog.e("INDUS", "Exception:" + e.getMessage());
      }

   }
}
