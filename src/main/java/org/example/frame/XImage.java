/*
 * Loads a classpath image once at construction. A missing resource throws NullPointerException,
 * and a read error is rethrown unchecked.
 */
package org.example.frame;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;

import javax.imageio.ImageIO;

public class XImage {
  private final Image image;

  public XImage(String path) {
    URL url = getClass().getResource(path);
    try {
      image = ImageIO.read(Objects.requireNonNull(url));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public Image getImage() {
    return image;
  }
}
