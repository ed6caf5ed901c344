/*
 * Holds the program's base directory and the log area that printLog appends to.
 */
package org.example.container;

import java.net.URI;

import javax.swing.JTextArea;

public class Container {
  public static String PATH;

  static {
    // For example, /C:/tools/app.jar on Windows becomes C:/tools/app.jar, then C:/tools.
    PATH = URI.create(Container.class.getProtectionDomain().getCodeSource().getLocation().toString()).getPath();
    if (System.getProperty("os.name").contains("Windows")) {
      PATH = PATH.substring(1);
    }
    if (PATH.contains(".jar")){
      PATH = PATH.substring(0, PATH.lastIndexOf("/"));
    }
  }

  /**
   * Stays null until MyFrame assigns it, so calling printLog before then throws
   * NullPointerException.
   */
  public static JTextArea LOG_AREA = null;


  public static void printLog(String log) {
    LOG_AREA.append(log);
    LOG_AREA.append(System.lineSeparator());
  }
}
