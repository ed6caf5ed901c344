/*
 * Holds one SSH server's password, user, host and port, and compares two of these by all four
 * values.
 */
package org.example.business;

import java.util.Objects;

public class SSHInfo {

  private String password;
  private String user;
  private String host;
  private Integer port;

  /**
   * The port arrives as text and is parsed once here, so later code reads it as an Integer.
   */
  public SSHInfo(String password, String user, String host, String port) {
    this.password = password;
    this.user = user;
    this.host = host;
    // Non-numeric text such as "22x" makes Integer.parseInt throw NumberFormatException, so no
    // SSHInfo is built.
    this.port = Integer.parseInt(port);
  }

  public String getPassword() {
    return password;
  }

  public String getUser() {
    return user;
  }

  public String getHost() {
    return host;
  }

  public Integer getPort() {
    return port;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SSHInfo that)) return false;
    return password.equals(that.password) && user.equals(that.user) && host.equals(that.host) && port.equals(that.port);
  }

  @Override
  public int hashCode() {
    return Objects.hash(password, user, host, port);
  }
}
