/*
 * Reads SSH forwarding rules from a config file beside the program, opens a session per SSH
 * account and starts each rule's port forward on it, all off the Swing thread. Rules sit in a
 * static map keyed by account. A shared retry map, filled by the session-close listener and by
 * failed connects, drives a reconnect pass every 15 seconds.
 */
package org.example.business;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingWorker;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.example.container.Container;

import static org.example.container.Container.printLog;

public class SSHService extends SwingWorker<Void, Void> {

  /**
   * Maps a host string to its reconnect attempt count. It is concurrent because the session
   * listener thread and the worker loop both write it.
   */
  final static Map<String, Integer> CONNECT_RETRY_MAP = new ConcurrentHashMap<>();
  static Map<SSHInfo, List<Forward>> SSH_AND_FORWARDS = new HashMap<>();
  final static SshClient SSH_CLIENT = SshClient.setUpDefaultClient();

  final static Queue<String> QUEUE = new LinkedBlockingQueue<>();


  @Override
  protected Void doInBackground() throws Exception {
    readConfig();

    if (SSH_AND_FORWARDS.isEmpty()) printLog("[ssh-forward.config]不存在有效的配置!");
    SSH_CLIENT.getProperties().put(CoreModuleProperties.HEARTBEAT_INTERVAL.getName(), 5000L);
    SSH_CLIENT.setServerKeyVerifier(new DefaultKnownHostsServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE, true));
    SSH_CLIENT.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
    SSH_CLIENT.addSessionListener(new SessionListener() {
      @Override
      public void sessionClosed(Session session) {
        String hostname = ((InetSocketAddress) ((ClientSession) session).getConnectAddress()).getHostString();
        printLog(hostname + " has disconnected");
        // putIfAbsent keeps an existing count, so a close during a retry doesn't reset it to 1.
        CONNECT_RETRY_MAP.putIfAbsent(hostname, 1);
      }
    });
    SSH_CLIENT.start();

    SSH_AND_FORWARDS.entrySet().forEach(this::connectSSH);

    while (true) {
      if (!CONNECT_RETRY_MAP.isEmpty()) {
        // Iterates a snapshot because connectSSH removes or re-adds entries of the live map while
        // the loop runs.
        Map<String, Integer> copyRetryMap = new HashMap<>(CONNECT_RETRY_MAP);
        for (Map.Entry<String, Integer> retry : copyRetryMap.entrySet()) {
          printLog(retry.getKey() + " reconnect " + retry.getValue() + " times");
          for (Map.Entry<SSHInfo, List<Forward>> entry : SSH_AND_FORWARDS.entrySet()) {
            SSHInfo sshInfo = entry.getKey();
            if (sshInfo.getHost().equals(retry.getKey())) {
              // The count is bumped before connecting: a host added as 1 logs "reconnect 1 times"
              // and is stored as 2, which a failed connect's putIfAbsent keeps.
              CONNECT_RETRY_MAP.put(retry.getKey(), retry.getValue() + 1);
              connectSSH(entry);
            }
          }
        }
      }
      // The loop never exits, so the worker runs until the process ends.
      Thread.sleep(15000L);
    }
  }


  /**
   * Both verify calls throw on timeout or failure, and the catch turns that into a retry entry.
   */
  private void connectSSH(Map.Entry<SSHInfo, List<Forward>> entry) {
    ClientSession session = null;
    try {
      SSHInfo sshInfo = entry.getKey();
      String sshHost = sshInfo.getHost();
      session = SSH_CLIENT.connect(sshInfo.getUser(), sshHost, sshInfo.getPort())
          .verify(5000L).getSession();
      session.addPasswordIdentity(sshInfo.getPassword());
      session.auth().verify(3000L);
      if (!session.isAuthenticated()) {
        printLog(sshHost + " auth failed");
      } else {
        // A host leaves the retry map only once it is authenticated.
        CONNECT_RETRY_MAP.remove(sshHost);
      }
      printLog(session.getServerVersion());
      for (Forward forward : entry.getValue()) {
        // A "-dynamic" remote host opens dynamic forwarding on the local port, but the remote port
        // still had to parse as an integer.
        if ("-dynamic".equals(forward.getRemoteHost())) {
          SshdSocketAddress local = new SshdSocketAddress(forward.getLocalPort());
          session.startDynamicPortForwarding(local);
        } else {
          SshdSocketAddress remote = new SshdSocketAddress(forward.getRemoteHost(), forward.getRemotePort());
          session.startLocalPortForwarding(forward.getLocalPort(), remote);
        }
        printLog(forward.getName() + " add to forward");
      }
    } catch (Exception exception) {
      printLog(exception.getMessage());
      CONNECT_RETRY_MAP.putIfAbsent(entry.getKey().getHost(), 1);
      if (session != null) session.close(true);
    }
  }

  private void readConfig() throws IOException {
    String path = Container.PATH.replace("target/classes/", "");
    path += "/ssh-forward.config";
    printLog(path);
    File file = new File(path);
    if (!file.exists()) {
      // On first run the template is written and then read. All its lines start with "//", so no
      // rules load and doInBackground logs the empty-config warning.
      writeConfigTemplateFile(file);
      printLog("配置文件[ssh-forward.config]不存在,已将配置文件模板导出到jar文件目录,请遵循内容提示完成配置");
    }

    List<String> contentLines = Files.readAllLines(file.toPath());
    // Only lines starting with "//" are skipped, so a blank line splits to one field and is
    // reported as malformed.
    contentLines.stream().filter(line -> !line.startsWith("//")).forEach(line -> {
      // Fields follow the template order. split drops trailing empty fields, so a line ending in
      // an empty local port has 7 fields and is rejected.
      String[] forwardInfos = line.split(",");
      if (forwardInfos.length != 8) {
        printLog("配置内容：" + line + "未遵循约定格式,请按照格式编写");
        return;
      }
      if (forwardInfos[4].contains("%CS%")) {
        // Restores commas escaped in the password, e.g. pass%CS%word becomes pass,word; the
        // pattern has no regex metacharacters.
        forwardInfos[4] = forwardInfos[4].replaceAll("%CS%", ",");
      }
      // the password is masked before logging
      String[] logInfos = forwardInfos.clone();
      logInfos[4] = "******";
      printLog(Arrays.toString(logInfos));
      try {
        SSHInfo sshInfo = new SSHInfo(forwardInfos[4], forwardInfos[3], forwardInfos[1], forwardInfos[2]);
        Forward forward = new Forward(forwardInfos[0], forwardInfos[5], forwardInfos[6], forwardInfos[7]);
        // Forwards whose SSHInfo keys compare equal share one list and so one session.
        SSH_AND_FORWARDS.computeIfAbsent(sshInfo, k -> new ArrayList<>()).add(forward);
      } catch (NumberFormatException exception) {
        printLog("配置内容：" + String.join(",", logInfos) + "未遵循约定格式,请按照格式编写");
      }
    });

  }

  private void writeConfigTemplateFile(File file) throws IOException {
    String content = """
        // （//）表示注释行，读取时会忽略
        // 配置文件名ssh-forward.config不可修改
        // 数据格式：连接名称,SSH-IP,SSH-Port,SSH-User,SSH-Password,远程服务器IP,远程服务器Port,本地映射端口
        // 若SSH-Password本身包含‘,’，请用%CS%替换掉‘,’，exp: pass,word => pass%CS%word
        // exp: 141-MYSQL,203.0.113.141,8024,root,your-password,192.168.0.115,31182,31182""";
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }


}
