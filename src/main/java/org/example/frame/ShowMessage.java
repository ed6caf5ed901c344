/*
 * Forwards messages to the shared log area through Container.printLog.
 */
package org.example.frame;

import org.example.container.Container;

public class ShowMessage {
    public static void print(String message) {
        Container.printLog(message);
    }
}
