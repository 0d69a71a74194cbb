/*
 * Keeps a WebSocket link to a messaging server whose host is fetched over HTTPS, and relays
 * incoming JSON to the owning OVXView's call listener. Connection flags live both here and on the
 * view, and the socket callbacks update them on connect, disconnect and error. Server and peer
 * messages go to separate handlers, and peer requests are answered automatically. Callers
 * construct the object, call connect, use sendMessage, and call disconnect when done.
 */
package com.sydalia.ovx;

import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;
import com.sydalia.stack.OVXLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketConnection {

  OVXView ovxView;
  private String logTag = "WebConnections";
  /**
   * Sent with the socket handshake as a fixed Cookie header.
   */
  List<BasicNameValuePair> headers = Arrays.asList( new BasicNameValuePair("Cookie", "session=abcd"));
  /**
   * Set only by the listener callbacks; sendMessage reads it to choose between an immediate and a
   * delayed send.
   */
  protected boolean mConnected;


  public WebSocketConnection(OVXView ovxView) {
    this.ovxView = ovxView;
  }

  /**
   * As a field initializer this runs during construction, before the constructor body assigns
   * ovxView, so the blocking domain lookup happens on the constructing thread; the callbacks read
   * ovxView only when they fire.
   */
  WebSocketClient socket = new WebSocketClient(URI.create("ws://"+fetchOpxDomain()+"/msgpipe"), new WebSocketClient.Listener() {
    @Override
    public void onConnect() {
      WebSocketConnection.this.mConnected = true;
      ovxView.opx_connected = true;
      Log.d(logTag, "Connected!");
    }
    @Override
    public void onMessage(String message) {
      Log.d(logTag, String.format("Got string message! %s", message));
      try {
        JSONObject jsonMessage = new JSONObject(message);
        // The API key is stripped before the message is logged or handed on, and the forwarded
        // string is built from the stripped object.
        jsonMessage.remove("ovxApiKey");
        String stringMessage = jsonMessage.toString();
        Log.d("INDUS", "string message after removing:" +stringMessage);
        // A missing fromid throws JSONException, which the catch logs, and the message is dropped.
        if(jsonMessage.getString("fromid").equals("SERVER")) {
          ovxView.callListener.handleServerMessage(stringMessage);
          ovxView.opx_registered = true;
        }
        else {
          ovxView.callListener.handlePeerMessage(stringMessage);

          // A peer request is answered with the same stripped JSON with the marker swapped, so
          // {"t":"MSG_REQUEST"} goes back as {"t":"MSG_RESPONSE"}.
          if(message.contains("MSG_REQUEST")) {
            String response = stringMessage.replace("MSG_REQUEST", "MSG_RESPONSE");
            sendMessage(response);
          }

        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    @Override
    public void onMessage(byte[] data) {
      Log.d(logTag, String.format("Got binary message! %s", data.toString()));
    }
    @Override
    public void onDisconnect(int code, String reason) {
      mConnected = false;
      ovxView.opx_registered = false;
      ovxView.opx_connected = false;
      Log.d(logTag, String.format("Disconnected! Code: %d Reason: %s", code, reason));
    }
    @Override
    public void onError(Exception error) {
      mConnected = false;
      ovxView.opx_connected = false;
      Log.e(logTag, "Error!" + error);
    }
  }, headers);

  final void connect() {
    socket.connect();
  }

  final void sendMessage(final String message) {

    if(mConnected) {
      socket.send(message);
    }
    else {
      // When not yet connected, the send is tried once after 2000 ms, and the timer is then
      // cancelled so its thread ends.
      Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          socket.send(message);
          timer.cancel();
        }
      }, 2000);
    }
  }

  final void disconnect() {
    socket.disconnect();
    ovxView.opx_connected = false;
  }

  /**
   * Performs a blocking GET and returns the whole body as the domain on status 200; any other
   * status, or an I/O or protocol failure, is logged and yields null.
   */
  private static String fetchOpxDomain() {
    HttpClient httpclient = new DefaultHttpClient();
    String stringUrl = "https://service.example/opx/getOPXDomain.php";
    String responseString=null;
    try {
      OVXLog.d("INDUS","URI:::::" +stringUrl);
      HttpResponse response = httpclient.execute(new HttpGet(stringUrl));
      StatusLine statusLine = response.getStatusLine();
      if(statusLine.getStatusCode() == 200){
        OVXLog.d("INDUS", "http Request sent for active participants");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getEntity().writeTo(out);
        out.close();
        responseString = out.toString();
      } else{
        //Closes the connection.
        response.getEntity().getContent().close();
        throw new IOException(statusLine.getReasonPhrase());
      }
    } catch (IllegalArgumentException e) {
      OVXLog.e("INDUS", "Exception:" + e.getMessage());
    } catch (ClientProtocolException e) {
      OVXLog.e("INDUS", "Exception:" + e.getMessage());
    } catch (IOException e) {
      OVXLog.e("INDUS", "Exception:" + e.getMessage());
    }
    return responseString;
  }
}
