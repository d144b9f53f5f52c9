/*
 * Part of the stand-ins (tests and the start only): binding a fixed port on this machine, waiting up
 * to 30 s while another process holds it, as ApiServer, CellServer and PushServer do.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;

interface Binding {
	void bind() throws IOException;

	static void retrying(Binding binding) {
		try {
			for (int wait = 0;; wait++) {
				try {
					binding.bind();
					return;
				} catch (BindException e) {
					if (wait >= 60)
						throw e;
					Thread.sleep(500);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
