// Stand-in for the OPX service, on loopback: HTTPS GET /opx/getOPXDomain.php on 127.0.0.1:443 answers
// host:port of the message pipe ws://host:port/msgpipe, which greets each new client with a SERVER
// message and relays each text message from one client to every other client.
package opx;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class OPXService extends WebSocketServer {
   private static OPXService instance;
   private final CountDownLatch started = new CountDownLatch(1);

   private OPXService() {
      super(new InetSocketAddress("127.0.0.1", 0));
   }

   /** Starts the service once in this JVM; returns the pipe's host:port. */
   public static synchronized String startOnce() throws IOException, InterruptedException, GeneralSecurityException {
      if(instance == null) {
         OPXService pipe = new OPXService();
         pipe.start();
         pipe.started.await(10, TimeUnit.SECONDS);
         HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
         http.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
         http.createContext("/opx/getOPXDomain.php", exchange -> {
            byte[] body = pipe.domain().getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
         });
         http.start();
         instance = pipe;
      }
      return instance.domain();
   }

   private String domain() {
      return "127.0.0.1:" + getPort();
   }

   @Override public void onStart() {
      this.started.countDown();
   }

   @Override public void onOpen(WebSocket client, ClientHandshake handshake) {
      client.send("{\"fromid\":\"SERVER\",\"msg\":\"MSG_WELCOME\"}");
   }

   @Override public void onMessage(WebSocket sender, String message) {
      for(WebSocket client : getConnections()) {
         if(client != sender) {
            client.send(message);
         }
      }
   }

   @Override public void onClose(WebSocket client, int code, String reason, boolean remote) {
   }

   @Override public void onError(WebSocket client, Exception error) {
   }
}
