/*
 * Stand-in for Unity's UnityPlayer, the engine that hosts this SDK. It is not Unity: it only
 * receives UnitySendMessage, prints one line per message and keeps the messages in order so that
 * the example host and the tests can read what the game would have received.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	/** One message as the game object's method would receive it. */
	public static final class Message {
		public final String gameObject;
		public final String method;
		public final String text;

		Message(String gameObject, String method, String text) {
			this.gameObject = gameObject;
			this.method = method;
			this.text = text;
		}

		@Override
		public String toString() {
			return gameObject + "." + method + "(" + text + ")";
		}
	}

	private static final List<Message> messages = new ArrayList<Message>();

	/**
	 * Unlike Unity, which passes the text to the named method on the game object, this stub calls
	 * nothing and only queues the message for takeMessages.
	 */
	public static synchronized void UnitySendMessage(String gameObject, String method, String text) {
		Message message = new Message(gameObject, method, text);
		messages.add(message);
		System.out.println("UnitySendMessage " + message);
	}

	/** The messages received so far, oldest first; the list is emptied. */
	public static synchronized List<Message> takeMessages() {
		List<Message> taken = new ArrayList<Message>(messages);
		messages.clear();
		return taken;
	}
}
