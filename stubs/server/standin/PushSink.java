/*
 * Stand-in for the app's own HTTP API server (see ApiServer): the hook through which it hands its
 * events (friend check-in, friend request, accept, comment, private message, badge, mayor) to a push
 * (XMPP) stand-in. Only the hook: nothing here speaks XMPP.
 */
package standin;

public interface PushSink {
	/**
	 * @param userId the recipient's user id (the name PingsService logs in with)
	 * @param xml the children of the chat &lt;message&gt; stanza to deliver:
	 *            {@code <body>text</body><peltemex type="1..7" time="yyyy-MM-dd HH:mm:ss"></peltemex>}
	 *            (type 1 friend check-in, 2 friend request, 3 request accepted, 4 comment/reply/dig,
	 *            5 private message, 6 badge, 7 mayor, as PingsService reads them)
	 */
	void push(String userId, String xml);
}
