/*
 * Extends the Java-WebSocket client for one connection. It forwards open, message, close, error,
 * ping and pong callbacks to an EventListener, tagged with the socket id set by updateInfo. Each
 * callback copies mListener to a local first and skips when it is null. Because safeClose nulls it
 * before closing, nothing is forwarded after a caller-initiated close. The SSL parameter hook
 * restricts the protocols, runs the handshake itself under a timeout and checks the host name,
 * wrapping any failure under one marker message. onError turns the exception chain into a category
 * with classify and a text with detailOf.
 */
package ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket;

import static ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.IIxvaTraEsWebSocketModule.ERROR_DNS;
import static ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.IIxvaTraEsWebSocketModule.ERROR_REFUSED;
import static ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.IIxvaTraEsWebSocketModule.ERROR_TIMEOUT;
import static ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.IIxvaTraEsWebSocketModule.ERROR_TLS_CERT_EXPIRED;
import static ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.IIxvaTraEsWebSocketModule.ERROR_TLS_HOSTNAME;
import static ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.IIxvaTraEsWebSocketModule.ERROR_TLS_PROTOCOL;
import static ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.IIxvaTraEsWebSocketModule.ERROR_TLS_UNKNOWN_CA;
import static ixvatra.plugin.websocket.general.internal.dradelor.support.xy.service.websocket.IIxvaTraEsWebSocketModule.ERROR_UNKNOWN;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public class IxvaTraWebSocketClient extends WebSocketClient {

  private int mSocketId;
  /**
   * Set only by safeClose and read through isUserClosed; the callbacks check mListener, not this
   * flag.
   */
  private boolean userClosed = false;
  private IIxvaTraEsWebSocketModule.EventListener mListener;

  private static final int TLS_HANDSHAKE_TIMEOUT_MS = 10_000;
  private static final String ERROR_TLS_VERIFY = "TLS_PEER_VERIFICATION_FAILED";

  public IxvaTraWebSocketClient(URI serverUri) {
    super(serverUri);
  }

  public void updateInfo(int socketId, IIxvaTraEsWebSocketModule.EventListener listener) {
    this.mSocketId = socketId;
    this.mListener = listener;
  }

  /**
   * The listener is cleared before close, so the onClose that the close triggers is not forwarded
   * as a disconnect. Exceptions from close are swallowed.
   */
  public void safeClose() {
    userClosed = true;
    mListener = null;
    try {
      super.close();
    } catch (Exception ignored) {
    }
  }

  public boolean isUserClosed() { return userClosed; }

  /** Limits the socket to TLSv1.2/1.3, runs the handshake with a timeout and verifies the peer host name. */
  @Override
  protected void onSetSSLParameters(SSLParameters sslParameters) {
    // A non-TLS socket or a URI without a host is rejected before any handshake. Its
    // SSLPeerUnverifiedException cause makes classify report ERROR_TLS_HOSTNAME.
    final var socket = getSocket();
    if (!(socket instanceof SSLSocket sslSocket)) {
      throw new IllegalStateException(ERROR_TLS_VERIFY, new SSLPeerUnverifiedException("TLS_SOCKET_REQUIRED"));
    }

    final var host = hostOf(getURI());
    if (host.isEmpty()) {
      throw new IllegalStateException(ERROR_TLS_VERIFY, new SSLPeerUnverifiedException("TLS_HOST_REQUIRED"));
    }

    enableModernProtocols(sslSocket);
    // restoreTimeout becomes true only after the old timeout was read. The finally block puts that
    // timeout back only then, and only if the failure path did not close the socket.
    boolean restoreTimeout = false; int previousTimeout = 0;
    try {
      previousTimeout = sslSocket.getSoTimeout(); sslSocket.setSoTimeout(TLS_HANDSHAKE_TIMEOUT_MS);
      restoreTimeout = true; sslSocket.startHandshake();
      // The handshake is started explicitly so a session exists for the host check. For example, a
      // certificate for another host makes verify return false and fails as HOSTNAME_MISMATCH
      // inside the marker exception.
      if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) throw new SSLPeerUnverifiedException("HOSTNAME_MISMATCH");
    } catch (IOException | RuntimeException error) { closeQuietly(sslSocket); throw new IllegalStateException(ERROR_TLS_VERIFY, error); }
    finally { if (restoreTimeout && !sslSocket.isClosed()) try { sslSocket.setSoTimeout(previousTimeout); } catch (Exception ignored) {} }
  }

  @Override
  public void onOpen(ServerHandshake handshakedata) {
    final IIxvaTraEsWebSocketModule.EventListener listener = mListener;
    if (listener != null) {
      listener.onConnect(mSocketId);
    }
  }

  @Override
  public void onMessage(final String message) {
    final IIxvaTraEsWebSocketModule.EventListener listener = mListener;
    if (listener != null) {
      listener.onMessage(mSocketId, message);
    }
  }

  @Override
  public void onClose(int code, String reason, boolean remote) {
    final IIxvaTraEsWebSocketModule.EventListener listener = mListener;
    if (listener != null) {
      listener.onDisconnect(mSocketId, code, reason);
    }
  }

  @Override
  public void onError(Exception ex) {
    final IIxvaTraEsWebSocketModule.EventListener listener = mListener;
    if (listener != null) {
      listener.onConnectError(mSocketId, classify(ex), detailOf(ex));
    }
  }

  @Override
  public void onWebsocketPing(WebSocket conn, Framedata f) {
    final IIxvaTraEsWebSocketModule.EventListener listener = mListener;
    if (listener != null) {
      listener.onWebsocketPing();
    }
  }

  @Override
  public void onWebsocketPong(WebSocket conn, Framedata f) {
    final IIxvaTraEsWebSocketModule.EventListener listener = mListener;
    if (listener != null) {
      listener.onWebsocketPong(mSocketId);
    }
  }

  private static void enableModernProtocols(SSLSocket socket) {
    final List<String> supported = new ArrayList<>();
    // Keeps only TLSv1.2 and TLSv1.3 among the protocols the socket supports. If neither is
    // supported, the socket's defaults are left as they are.
    for (final String protocol : socket.getSupportedProtocols()) if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) supported.add(protocol);
    if (!supported.isEmpty()) socket.setEnabledProtocols(supported.toArray(new String[0]));
  }

  /**
   * Returns "" for a null URI or one with no host. It strips the brackets that URI.getHost keeps
   * around IPv6 literals, so "[::1]" becomes "::1".
   */
  private static String hostOf(final URI uri) {
    final var value = uri == null ? null : uri.getHost();
    if (value == null) return "";
    return value.startsWith("[") && value.endsWith("]") ? value.substring(1, value.length() - 1) : value;
  }

  private static void closeQuietly(final Socket socket) { try { socket.close(); } catch (Exception ignored) {} }

  private static String detailOf(final Exception error) {
    // Walks to the deepest cause and returns its message, or "" when that is null. For the wrapped
    // hostname failure this gives "HOSTNAME_MISMATCH".
    Throwable current = error; while (current != null && current.getCause() != null) current = current.getCause();
    final var message = current == null ? null : current.getMessage(); return message == null ? "" : message;
  }

  /** Maps an error and up to ten levels of its causes to a failure category. */
  private static String classify(final Exception error) {
    // ttl caps the walk at ten throwables: the error itself and nine causes.
    Throwable current = error; var certExpired = false; var certInvalid = false; var hostMismatch = false; var tlsProtocol = false;
    var timeout = false; var refused = false; var dns = false; int ttl = 10;
    while (current != null && ttl-- > 0) {
      if (ERROR_TLS_VERIFY.equals(current.getMessage())) tlsProtocol = true;
      // The else-if order follows the class hierarchy: expiry is tested before the
      // CertificateException it extends, and SSLPeerUnverifiedException before SSLException. The
      // marker check stands outside the chain, so it can flag a throwable that also matches a
      // branch.
      if (current instanceof CertificateExpiredException || current instanceof CertificateNotYetValidException) certExpired = true;
      else if (current instanceof CertPathValidatorException || current instanceof CertificateException) certInvalid = true;
      else if (current instanceof SSLPeerUnverifiedException) hostMismatch = true;
      else if (current instanceof SSLException) tlsProtocol = true;
      else if (current instanceof UnknownHostException) dns = true;
      else if (current instanceof SocketTimeoutException) timeout = true;
      else if (current instanceof ConnectException) refused = true;
      current = current.getCause();
    }
    // The flags collected over the whole chain are ranked; the first match does not win. For
    // example, the marker exception wrapping SSLPeerUnverifiedException sets tlsProtocol and
    // hostMismatch, and hostMismatch ranks higher, giving ERROR_TLS_HOSTNAME.
    if (certExpired) return ERROR_TLS_CERT_EXPIRED; if (hostMismatch) return ERROR_TLS_HOSTNAME; if (certInvalid) return ERROR_TLS_UNKNOWN_CA;
    if (tlsProtocol) return ERROR_TLS_PROTOCOL;
    if (dns) return ERROR_DNS; if (timeout) return ERROR_TIMEOUT; if (refused) return ERROR_REFUSED;
    return ERROR_UNKNOWN;
  }
}
