package org.example.frame;

public class ShowMessage {
    public static void print(String message) {

    }
}
