// Stand-in for android-websockets' WebSocketClient, which no registry serves: the members that
// WebSocketConnection calls, handed on to Java-WebSocket's client.
package com.codebutler.android_websockets;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient {
   public interface Listener {
      void onConnect();
      void onMessage(String message);
      void onMessage(byte[] data);
      void onDisconnect(int code, String reason);
      void onError(Exception error);
   }

   private final org.java_websocket.client.WebSocketClient client;

   public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
      Map<String, String> headers = new HashMap<>();
      for(BasicNameValuePair header : extraHeaders) {
         headers.put(header.getName(), header.getValue());
      }
      this.client = new org.java_websocket.client.WebSocketClient(uri, headers) {
         @Override public void onOpen(ServerHandshake handshake) { listener.onConnect(); }
         // Only text frames are forwarded, so Listener.onMessage(byte[]) is never called in this
         // stub. The android-websockets client passes binary frames to it.
         @Override public void onMessage(String message) { listener.onMessage(message); }
         @Override public void onClose(int code, String reason, boolean remote) { listener.onDisconnect(code, reason); }
         @Override public void onError(Exception error) { listener.onError(error); }
      };
   }

   public void connect() {
      this.client.connect();
   }

   public void send(String message) {
      this.client.send(message);
   }

   public void disconnect() {
      this.client.close();
   }
}
