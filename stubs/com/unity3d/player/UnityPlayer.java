package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (the engine is not here): keeps and prints each message
 * sent to a game object, as "object.method(argument)".
 */
public class UnityPlayer {
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        String message = gameObject + "." + method + "(" + argument + ")";
        synchronized (messages) {
            messages.add(message);
        }
        System.out.println("Unity: " + message);
    }
}
