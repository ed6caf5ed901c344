/*
 * Builds the fixed-size main window, whose text area receives the log output, and a system tray
 * icon. Clicking the icon toggles the window, and its menu exits the program.
 */
package org.example.frame;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.example.action.MyWindowListener;
import org.example.container.Container;

public class MyFrame extends JFrame {


  public MyFrame() {


    final var image = new XImage("/logo.png").getImage();

    addWindowListener(new MyWindowListener());
    setSize(800, 640);
    setTitle("CISDI-NAT代理工具");
    setLocationRelativeTo(null);
    setIconImage(image);
    setResizable(false);
    setVisible(true);
    // The shared log area is assigned here, so log calls must come after this constructor runs.
    Container.LOG_AREA = new JTextArea();
    Container.LOG_AREA.setEditable(false);
    getContentPane().add(Container.LOG_AREA, BorderLayout.CENTER);

    var trayIcon = new TrayIcon(image);
    trayIcon.setPopupMenu(createTrayMenu());
    trayIcon.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A single click shows and restores the window if it is hidden, and otherwise hides it.
        if (e.getClickCount() == 1) {
          if (!isVisible()) {
            setVisible(true);
            setExtendedState(Frame.NORMAL);
          } else {
            setVisible(false);
          }
        }
      }
    });
    trayIcon.setToolTip("CISDI-NAT代理工具");
    trayIcon.setImageAutoSize(true);
    // Tray failures, such as an unsupported tray, are ignored, and the window still works without
    // the icon.
    try {
      SystemTray.getSystemTray().add(trayIcon);
    } catch (Exception ignored) {
    }
  }

  /**
   * 创建托盘菜单
   */
  private PopupMenu createTrayMenu() {
    var menuItem = new MenuItem("EXIT");
    // Exiting the JVM also ends the never-ending background worker.
    menuItem.addActionListener(e -> System.exit(0));

    var popupMenu = new PopupMenu();
    popupMenu.add(menuItem);
    return popupMenu;
  }
}
