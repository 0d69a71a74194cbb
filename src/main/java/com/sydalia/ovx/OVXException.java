/*
 * Checked exception for call actions refused in the current registration or call state.
 */
package com.sydalia.ovx;

public class OVXException extends Exception {
   public OVXException(String message) {
      super(message);
   }
}
