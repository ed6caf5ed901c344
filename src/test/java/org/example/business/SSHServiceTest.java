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

@TestMethodOrder(MethodOrderer.MethodName.class)
class SSHServiceTest {

  static final String BANNER = "SSH-2.0-APACHE-SSHD";

  @TempDir
  static Path dir;
  static SshServer sshd = SshServer.setUpDefaultServer();
  static int local;
  static int socks;
  static int wrong;

  @BeforeAll
  static void start() throws Exception {
    sshd.setHost("127.0.0.1");
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "pa,ss".equals(password));
    sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    sshd.start();

    local = freePort();
    socks = freePort();
    wrong = freePort();
    String server = "127.0.0.1," + sshd.getPort() + ",tester,";
    Files.writeString(dir.resolve("ssh-forward.config"), String.join("\n",
        "// a comment",
        "ssh," + server + "pa%CS%ss,127.0.0.1," + sshd.getPort() + "," + local,
        "socks," + server + "pa%CS%ss,-dynamic,0," + socks,
        "short,127.0.0.1," + sshd.getPort(),
        "wrong," + server + "nope,127.0.0.1," + sshd.getPort() + "," + wrong,
        "down,127.0.0.1," + freePort() + ",tester,pa%CS%ss,127.0.0.1,22," + freePort()));
    System.setProperty("user.home", dir.toString());
    Container.PATH = dir.toString();
    Container.LOG_AREA = new JTextArea();
    new SSHService().execute();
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
    assertEquals(1, log.lines().filter(line -> line.startsWith(BANNER)).count());
    assertTrue(log.contains("[ssh, 127.0.0.1, " + sshd.getPort() + ", tester, ******,"));
    assertFalse(log.contains("pa,ss") || log.contains("pa%CS%ss") || log.contains("nope"));
    assertFalse(log.contains("a comment"));
    assertTrue(log.contains("配置内容：short,127.0.0.1," + sshd.getPort() + "未遵循约定格式"));
  }

  @Test
  void failuresAreLogged() throws Exception {
    waitForLog("No more authentication methods available", 0);
    waitForLog("Connection refused", 0);
    assertFalse(Container.LOG_AREA.getText().contains("wrong add to forward"));
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", wrong));
  }

  @Test
  void reconnectsAfterClose() throws Exception {
    int closedAt = Container.LOG_AREA.getText().length();
    sshd.getActiveSessions().stream().filter(session -> session.isAuthenticated()).forEach(session -> session.close(true));
    waitForLog("127.0.0.1 has disconnected", closedAt);
    waitForLog("127.0.0.1 reconnect 1 times", closedAt);
    waitForLog("ssh add to forward", closedAt);
    assertTrue(firstLine(new Socket("127.0.0.1", local)).startsWith(BANNER));
  }

  private static void waitForLog(String text, int from) throws InterruptedException {
    for (int i = 0; i < 250 && Container.LOG_AREA.getText().indexOf(text, from) < 0; i++) Thread.sleep(100);
    assertTrue(Container.LOG_AREA.getText().indexOf(text, from) >= 0, Container.LOG_AREA.getText());
  }

  private static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static String firstLine(Socket socket) throws IOException {
    try (socket) {
      return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
    }
  }
}
