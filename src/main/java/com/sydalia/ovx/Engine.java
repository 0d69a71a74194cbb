/*
 * Process-wide singleton whose started state is just whether the shared OVXView.mediaStack exists.
 * start creates it once, for the parent activity.
 */
package com.sydalia.ovx;

import com.sydalia.stack.MediaStack;

final class Engine {
   private static final Engine instance = new Engine();

   static Engine getInstance() {
      return instance;
   }

   boolean isStarted() {
      return OVXView.mediaStack != null;
   }

   synchronized void start() {
      if(OVXView.mediaStack == null) {
         OVXView.mediaStack = new MediaStack(OVXView.parentActivity);
      }
   }
}
