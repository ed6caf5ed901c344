/*
 * Runs SSHService against embedded Apache SSHD servers on loopback, using a config file in a temp
 * directory, then checks port forwarding, SOCKS forwarding, the log text, failure handling and
 * reconnection. Shared state is built once in start(), and the tests read the shared log area.
 */
package org.example.business;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextArea;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.example.container.Container;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Tests run by name: failuresAreLogged, forwardsFromConfig, then reconnectsAfterClose, which
 * closes sessions and so must come last.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SSHServiceTest {

  static final String BANNER = "SSH-2.0-APACHE-SSHD";

  @TempDir
  static Path dir;
  static SshServer sshd;
  static int local;
  static int socks;
  static int wrong;
  static int down;
  static int downLocal;

  @BeforeAll
  static void start() throws Exception {
    sshd = server("127.0.0.1", 0);
    local = freePort();
    socks = freePort();
    wrong = freePort();
    down = freePort();
    downLocal = freePort();
    // Common prefix: host, SSH port and user, with the password following.
    String server = "127.0.0.1," + sshd.getPort() + ",tester,";
    Files.writeString(dir.resolve("ssh-forward.config"), String.join("\n",
        "// a comment",
        "ssh," + server + "pa%CS%ss,127.0.0.1," + sshd.getPort() + "," + local,
        "socks," + server + "pa%CS%ss,-dynamic,0," + socks,
        "short,127.0.0.1," + sshd.getPort(),
        "port,127.0.0.1,22x,tester,pa%CS%ss,127.0.0.1,22," + freePort(),
        "wrong,localhost," + sshd.getPort() + ",tester,nope,127.0.0.1," + sshd.getPort() + "," + wrong,
        "down,127.0.0.2," + down + ",tester,pa%CS%ss,127.0.0.2," + down + "," + downLocal));
    // Points user.home at the temp dir, so any home-relative files used during the run land there.
    System.setProperty("user.home", dir.toString());
    Container.PATH = dir.toString();
    // A fresh log area, so the log holds only this run's output.
    Container.LOG_AREA = new JTextArea();
    new SSHService().execute();
    // Waits until the dynamic forward is set up before any test runs.
    waitForLog("socks add to forward", 0);
  }

  @Test
  void forwardsFromConfig() throws Exception {
    assertTrue(firstLine(new Socket("127.0.0.1", local)).startsWith(BANNER));
    Socket viaSocks = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socks)));
    viaSocks.connect(new InetSocketAddress("127.0.0.1", sshd.getPort()));
    assertTrue(firstLine(viaSocks).startsWith(BANNER));

    String log = Container.LOG_AREA.getText();
    assertTrue(log.contains("ssh add to forward"));
    // Exactly one authenticated session means the ssh and socks lines, which share a server, user
    // and password, use one connection.
    assertEquals(1, sshd.getActiveSessions().stream().filter(Session::isAuthenticated).count());
    assertTrue(log.contains("[ssh, 127.0.0.1, " + sshd.getPort() + ", tester, ******,"));
    // Neither form of the password may leak into the log, and comment lines must not be logged.
    assertFalse(log.contains("pa,ss") || log.contains("pa%CS%ss") || log.contains("nope"));
    assertFalse(log.contains("a comment"));
    assertTrue(log.contains("配置内容：short,127.0.0.1," + sshd.getPort() + "未遵循约定格式"));
    assertTrue(log.contains("配置内容：port,127.0.0.1,22x,tester,******,127.0.0.1,22,"));
  }

  @Test
  void failuresAreLogged() throws Exception {
    waitForLog("No more authentication methods available", 0);
    waitForLog("Connection refused", 0);
    assertFalse(Container.LOG_AREA.getText().contains("wrong add to forward"));
    // The wrong-password entry must never open its local port.
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", wrong));

    // Starting a server on the down port lets the service's retries succeed, after which downLocal
    // forwards to it.
    server("127.0.0.2", down);
    waitForLog("down add to forward", 0);
    assertTrue(firstLine(new Socket("127.0.0.1", downLocal)).startsWith(BANNER));
  }

  @Test
  void reconnectsAfterClose() throws Exception {
    // Later searches start at this offset, so earlier log lines cannot satisfy them.
    int closedAt = Container.LOG_AREA.getText().length();
    // Closes the authenticated sessions from the server side to force a disconnect.
    sshd.getActiveSessions().stream().filter(session -> session.isAuthenticated()).forEach(session -> session.close(true));
    waitForLog("127.0.0.1 has disconnected", closedAt);
    waitForLog("127.0.0.1 reconnect 1 times", closedAt);
    waitForLog("ssh add to forward", closedAt);
    assertTrue(firstLine(new Socket("127.0.0.1", local)).startsWith(BANNER));
  }

  private static void waitForLog(String text, int from) throws InterruptedException {
    // Polls up to 250 times, 100 ms apart (about 25 seconds), and the failed assertion shows the
    // whole log.
    for (int i = 0; i < 250 && Container.LOG_AREA.getText().indexOf(text, from) < 0; i++) Thread.sleep(100);
    assertTrue(Container.LOG_AREA.getText().indexOf(text, from) >= 0, Container.LOG_AREA.getText());
  }

  private static SshServer server(String host, int port) throws IOException {
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost(host);
    server.setPort(port);
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "pa,ss".equals(password));
    server.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    server.start();
    return server;
  }

  /**
   * Binds to port 0 to get a free port, then releases it for the service to use.
   */
  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static String firstLine(Socket socket) throws IOException {
    // An SSH server sends its identification line first, so reading one line is enough, and the
    // socket is closed afterwards.
    try (socket) {
      return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    }
  }
}
