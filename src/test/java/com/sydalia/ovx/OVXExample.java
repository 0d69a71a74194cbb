/*
 * Runs under Robolectric against the loopback OPX service. It waits for registration, then prints
 * the idle menu's items and the About text.
 */
package com.sydalia.ovx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.Arrays;

import opx.OPXService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A host app's part: start OVX, open its control menu and its About box. */
@RunWith(RobolectricTestRunner.class)
public class OVXExample {
   @Test
   public void run() throws Exception {
      OPXService.startOnce();
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      OVXView ovx = new OVXView(activity, "<ovx width=\"176\" height=\"144\"><userid>alice</userid></ovx>");
      // Polls up to 500 times, 10 ms apart, and stops early once registered. showMenu runs even if
      // registration never came.
      for(int i = 0; i < 500 && !ovx.opx_registered; i++) {
         Thread.sleep(10);
      }

      ovx.showMenu();
      ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
      System.out.println("Control menu: " + Arrays.toString(menu.getItems()));
      // Clicks by label rather than position, so it does not depend on item order. About then
      // becomes the latest dialog, whose first item is printed.
      menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf("About"));
      System.out.println("About:\n" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
   }
}
