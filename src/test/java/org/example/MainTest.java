/*
 * Starts the whole app once against a temp directory, then checks the window, the tray icon, the
 * log area, the config template written on first start, and how Container finds its folder. All
 * tests share the single frame, tray icon and log area created in start().
 */
package org.example;

import java.awt.Frame;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFrame;

import org.example.container.Container;
import org.example.frame.ShowMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

  @TempDir
  static Path dir;

  @BeforeAll
  static void start() {
    // PATH must be set before main runs, so the template is written into the temp dir rather than
    // beside the jar.
    Container.PATH = dir.toString();
    Main.main(new String[0]);
  }

  @Test
  void windowHidesToTray() {
    Frame frame = Frame.getFrames()[0];
    assertEquals(800, frame.getWidth());
    assertSame(Container.LOG_AREA, ((JFrame) frame).getContentPane().getComponent(0));
    TrayIcon trayIcon = SystemTray.getSystemTray().getTrayIcons()[0];
    assertEquals("CISDI-NAT代理工具", trayIcon.getToolTip());
    assertEquals("EXIT", trayIcon.getPopupMenu().getItem(0).getLabel());

    // Iconifying the window should hide it, as MyWindowListener does.
    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_ICONIFIED));
    assertFalse(frame.isVisible());
    // The first click is expected to show the frame in normal state, and the second to hide it
    // again, so a click toggles visibility.
    click(trayIcon, frame);
    assertTrue(frame.isVisible());
    assertEquals(Frame.NORMAL, frame.getExtendedState());
    click(trayIcon, frame);
    assertFalse(frame.isVisible());

    ShowMessage.print("shown in the log");
    assertTrue(Container.LOG_AREA.getText().contains("shown in the log"));
  }

  @Test
  void firstStartWritesTemplate() throws Exception {
    // The template is written asynchronously, so this polls the log up to 100 times, 100 ms apart,
    // for at most about 10 seconds.
    for (int i = 0; i < 100 && !Container.LOG_AREA.getText().contains("不存在有效的配置"); i++) Thread.sleep(100);
    assertTrue(Container.LOG_AREA.getText().contains("不存在有效的配置"));
    assertTrue(Container.LOG_AREA.getText().contains("已将配置文件模板导出到jar文件目录"));
    assertTrue(Files.readString(dir.resolve("ssh-forward.config")).contains("// 数据格式：连接名称,SSH-IP,SSH-Port"));
  }

  @Test
  void pathWithSpaceAndNonAscii() throws Exception {
    Path folder = dir.resolve("安装 目录");
    Path classes = Files.createDirectories(folder.resolve("org/example/container"));
    Files.copy(Container.class.getResourceAsStream("Container.class"), classes.resolve("Container.class"));
    // A null parent makes the loader define Container again from the copied class file, so its
    // static setup sees a folder whose path has a space and non-ASCII characters. PATH must come
    // out as that plain folder path with a trailing slash.
    try (URLClassLoader loader = new URLClassLoader(new URL[]{folder.toUri().toURL()}, null)) {
      assertEquals(folder + "/", loader.loadClass(Container.class.getName()).getField("PATH").get(null));
    }
  }

  /**
   * Calls each tray mouse listener directly with a single click, because no real mouse event is
   * sent.
   */
  private static void click(TrayIcon trayIcon, Frame frame) {
    for (MouseListener listener : trayIcon.getMouseListeners()) {
      listener.mouseClicked(new MouseEvent(frame, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false));
    }
  }
}
