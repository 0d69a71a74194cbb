/*
 * Stores Build.MODEL in the shared OVXView.deviceModel, trimmed, or "unknown" if it is blank.
 */
package com.sydalia.ovx;

import android.os.Build;

import java.util.TimerTask;

final class DeviceModelTask extends TimerTask {
   public final void run() {
      OVXView.deviceModel = OVXView.resolveDeviceModel(Build.MODEL);
   }
}
