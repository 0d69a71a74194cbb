/*
 * Handles a click on any dialog built by OVXView.showDialog. For the control menu, the clicked
 * position picks an action. Those positions must match the two item arrays in OVXView.showMenu:
 * four items when idle and eight during a call. For the About and Options dialogs, any click only
 * closes that dialog. Several actions then rebuild the menu through OVXView.refreshControls, so
 * its labels follow the new state.
 */
package com.sydalia.ovx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sydalia.stack.OVXLog;

final class MenuClickListener implements DialogInterface.OnClickListener {
   final OVXView view;
   /**
    * True only for the control menu. False turns every click into a plain dismiss.
    */
   private final boolean handleSelection;
   /**
    * The dialog that was clicked. Some cases close it after opening another dialog.
    */
   private final AlertDialog dialog;

   MenuClickListener(OVXView view, boolean handleSelection, AlertDialog dialog) {
      this.view = view;
      this.handleSelection = handleSelection;
      this.dialog = dialog;
   }

   public final void onClick(DialogInterface dialogInterface, int item) {
      String versionName = null;

      int versionCode = 0;
      String appName = null;


      // Read on every click, though only the About cases use it. If the lookup fails, the About
      // text shows null names and build 0.
      try {
         PackageInfo packageInfo = OVXView.parentActivity.getPackageManager().getPackageInfo(OVXView.parentActivity.getPackageName(), 0);
         versionCode = packageInfo.versionCode;
         versionName = packageInfo.versionName;
         appName = packageInfo.applicationInfo.loadLabel(OVXView.parentActivity.getPackageManager()).toString();
      } catch (PackageManager.NameNotFoundException e) {
         OVXLog.e("INDUS", "Exception:" + e.getMessage());
      }

      // Branches on the static call flag, because the same position means different actions in the
      // two menus. For example, position 1 is Exit when idle but Speaker/Headset during a call.
      if(!OVXView.inCall) {
         if(this.handleSelection) {
            switch(item) {
               case 0:
                  try {
                     // call throws OVXException while not registered. Any exception here resets to
                     // idle. On success the menu stays open and is rebuilt when the call state
                     // changes.
                     OVXView.ovx_instance.call();
                  } catch (Exception e) {
                     OVXLog.e("INDUS", "Exception:" + e.getMessage());
                     this.view.resetCallState();
                  }
                  break;
               case 1:
                  // Disconnects and closes the menu. No call is up, so nothing is sent to a peer.
                  OVXView.exit(this.view);
                  break;
               case 2:
                  OVXLog.d("INDUS", "app_name:"+appName+"versionNumber:"+versionName+"build:"+versionCode);
                  CharSequence[] aboutText = new CharSequence[]{"OVX SDK by Acme Labs\n  Version : 2.0.0\n  Build :20140425\n\n" + appName + "\n  Version:" + versionName + "\n  Build:" + versionCode + "\n"};

                  // About is opened with handleSelection false, so any click in it only closes it.
                  // The menu behind it is dismissed right after.
                  OVXView.showDialog(OVXView.ovx_instance, "About", aboutText, false);
                  this.dialog.dismiss();
                  break;
               case 3:
                  this.view.showOptions();
                  this.dialog.dismiss();
                  break;
            }
         } else {
            this.dialog.dismiss();
         }
      } else {
         if(this.handleSelection) {
            switch(item) {
               case 0:
                  // Sends MSG_EXIT and resets state. The rebuilt menu then shows the idle list
                  // again.
                  OVXView.ovx_instance.exitCall();
                  break;
               case 1:
                  OVXLog.d("INDUS", "Headset/Speaker invoke");
                  OVXView.mediaStack.toggleSpeakerphone();
                  // The icon is set on the current menu first. refreshControls then replaces the
                  // menu with one whose label shows the flipped Speaker/Headset state.
                  OVXView.updateSpeakerIcon();
                  OVXView.refreshControls();
                  break;
               case 2:
                  // Flips front/back in the media stack, then rebuilds the menu.
                  this.view.switchCamera();
                  this.view.onCameraSwitched();
                  break;
               case 3:
                  this.view.showOptions();
                  this.dialog.dismiss();
                  break;
               case 4:
                  OVXView.toggleMute();
                  OVXView.refreshControls();
                  OVXView.updateSpeakerIcon();
                  break;
               case 5:
                  OVXView.exit(this.view);
                  break;
               case 6:
                  // The blank-frame timer is the video state. With no timer, video is on and the
                  // label reads Video Off, so this click starts the blank frames; otherwise it
                  // stops them.
                  if(!this.view.isPacketTimerSet) {
                     try {
                        this.view.setVideoMute(true);
                     } catch (OVXException e) {
                        e.printStackTrace();
                     }
                  } else {
                     try {
                        this.view.setVideoMute(false);
                     } catch (OVXException e) {
                        e.printStackTrace();
                     }
                  }
                  break;
               case 7:
                  OVXLog.d("INDUS", "app_name:"+appName+"versionNumber:"+versionName+"build:"+versionCode);
                  CharSequence[] aboutText = new CharSequence[]{"OVX SDK by Acme Labs\n  Version : 2.0.0\n  Build :20140425\n\n" + appName + "\n  Version:" + versionName + "\n  Build:" + versionCode + "\n"};
                  OVXView.showDialog(OVXView.ovx_instance, "About", aboutText, false);
                  this.dialog.dismiss();
                  break;
            }
         } else {
            this.dialog.dismiss();
         }
      }

   }
}
