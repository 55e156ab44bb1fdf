package cn.melraro.lib.chat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Connection settings for one XMPP server: the host is also the service name, reached at the given
 * port, and every socket is opened with the given connect timeout (ms). The
 * truststore is the platform's CA store.
 */
public class AndroidConnectionConfiguration extends QLConnectionConfiguration {

	public AndroidConnectionConfiguration(String serviceName, int port, int timeout) {
		super(serviceName, port);
		setTruststoreType("AndroidCAStore");
		setTruststorePassword(null);
		setTruststorePath(null);
		setSocketFactory(new TimeoutSocketFactory(timeout));
	}

	/**
	 * Plain sockets whose connect waits at most timeout ms.
	 */
	private static class TimeoutSocketFactory extends SocketFactory {
		private final int timeout;

		TimeoutSocketFactory(int timeout) {
			this.timeout = timeout;
		}

		@Override
		public Socket createSocket() {
			return new Socket();
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), timeout);
			return socket;
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
				throws IOException {
			Socket socket = new Socket();
			socket.bind(new InetSocketAddress(localHost, localPort));
			socket.connect(new InetSocketAddress(host, port), timeout);
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), timeout);
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
				int localPort) throws IOException {
			Socket socket = new Socket();
			socket.bind(new InetSocketAddress(localAddress, localPort));
			socket.connect(new InetSocketAddress(address, port), timeout);
			return socket;
		}
	}
}
