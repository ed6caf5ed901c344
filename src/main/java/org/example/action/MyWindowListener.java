/*
 * Hides a window when the user minimizes it, instead of leaving it iconified.
 */
package org.example.action;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class MyWindowListener extends WindowAdapter {

  @Override
  public void windowIconified(WindowEvent e) {
    e.getWindow().setVisible(false);
  }
}
