/*
 * Opens the main window, then runs the SSH service.
 */
package org.example;

import org.example.business.SSHService;
import org.example.frame.MyFrame;

public class Main {

  public static void main(String[] args) {
    new MyFrame();
    new SSHService().execute();
  }
}
