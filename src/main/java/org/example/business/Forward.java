/*
 * Holds one forwarding rule: a label, the target host and port reached through an SSH session, and
 * the local port it listens on.
 */
package org.example.business;

public class Forward {

  private String name;
  private String remoteHost;
  private Integer remotePort;
  private Integer localPort;

  /**
   * Ports arrive as text from a config line, and Integer.parseInt throws NumberFormatException on
   * non-numeric input such as "abc". The config reader catches that exception and rejects the
   * line.
   */
  public Forward(String name, String remoteHost, String remotePort, String localPort) {
    this.name = name;
    this.remoteHost = remoteHost;
    this.remotePort = Integer.parseInt(remotePort);
    this.localPort = Integer.parseInt(localPort);
  }

  public String getName() {
    return name;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public Integer getRemotePort() {
    return remotePort;
  }

  public Integer getLocalPort() {
    return localPort;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setRemoteHost(String remoteHost) {
    this.remoteHost = remoteHost;
  }

  public void setRemotePort(Integer remotePort) {
    this.remotePort = remotePort;
  }

  public void setLocalPort(Integer localPort) {
    this.localPort = localPort;
  }

  public Forward() {
  }
}
