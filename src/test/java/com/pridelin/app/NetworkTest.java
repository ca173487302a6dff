/*
 * Checks NetworkManager against a loopback HTTP server and against connectivity broadcasts. The
 * first test sends one request of each type, plus one to a 404 path and one to a port with no
 * listener. It then waits for each completion line, and because the server echoes what it
 * received, each line shows the method, headers and body the manager sent. The second test sets
 * the active network through the ConnectivityManager shadow and checks which changes the engine is
 * told about.
 */
package com.pridelin.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkTest extends LaunchedGame
{
	@Test
	public void httpRequestsOfEachTypeReachTheServer() throws Exception
	{
		// The server answers with what it received: method|content type|body|Authorization|Api-Platform|GMT Date
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Headers headers = exchange.getRequestHeaders();
			// String.valueOf turns a missing Date header into "null", so the last field reads
			// false instead of throwing.
			byte[] reply = (exchange.getRequestMethod() + "|" + headers.getFirst("Content-Type") + "|" + new String(exchange.getRequestBody().readAllBytes())
					+ "|" + headers.getFirst("Authorization") + "|" + headers.getFirst("Api-Platform") + "|" + String.valueOf(headers.getFirst("Date")).endsWith("GMT")).getBytes();
			// Only the /missing path answers 404; every other path gets 200 with the echo.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		// Binding and then closing a socket leaves a free port with no listener, so request 7
		// fails with a refused connection.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
		closed.close();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		launch();
		NetworkManager network = NetworkManager.getInstance();
		network.createHttpRequest(0, NetworkManager.HTTP_GET, url, "android", null);
		network.createHttpRequest(1, NetworkManager.HTTP_POST, url, null, "a=1".getBytes());
		network.createHttpRequest(2, NetworkManager.HTTP_DDPUB, url, null, "--part".getBytes());
		network.createHttpRequest(3, NetworkManager.HTTP_BINARY, url, null, "bin".getBytes());
		network.createHttpRequest(4, NetworkManager.HTTPS_GET, url, "android", null);
		network.createHttpRequest(5, NetworkManager.HTTPS_PUT, url, null, "put".getBytes());
		network.createHttpRequest(6, NetworkManager.HTTP_GET, url + "missing", null, null);
		network.createHttpRequest(7, NetworkManager.HTTP_GET, "http://127.0.0.1:" + closed.getLocalPort() + "/", null, null);
		// waitFor searches the whole buffer, so completions may arrive in any order. The expected
		// lines show that only the HTTPS types carry an Authorization naming the request id and a
		// GMT Date, and that the passed string comes through as Api-Platform.
		waitFor("nativeHttpRequestCompleted(0, true, GET|null||null|android|false)");
		waitFor("nativeHttpRequestCompleted(1, true, POST|application/x-www-form-urlencoded|a=1|null|null|false)");
		waitFor("nativeHttpRequestCompleted(2, true, POST|multipart/form-data; boundary=---------------------------14737809831466499882746641449|--part|null|null|false)");
		waitFor("nativeHttpRequestCompleted(3, true, POST|application/x-www-form-urlencoded|bin|null|null|false)");
		waitFor("nativeHttpRequestCompleted(4, true, GET|null||GE request 4|android|true)");
		waitFor("nativeHttpRequestCompleted(5, true, PUT|application/octet-stream|put|GE request 5|null|true)");
		// A 404 and a refused connection both report false with a null body.
		waitFor("nativeHttpRequestCompleted(6, false, null)");
		waitFor("nativeHttpRequestCompleted(7, false, null)");
		server.stop(0);
	}

	@Test
	public void networkStateIsReportedOnConnectedFlips()
	{
		launch();
		// The receiver's state lives on in the singleton: start from a disconnected, reported state.
		network(null);
		clearEngine();
		// A disconnected state reads 0, Wi-Fi reads 1 and mobile reads 4.
		network(ConnectivityManager.TYPE_WIFI);
		assertEngine("nativeUpdateNetworkState(1)");
		network(ConnectivityManager.TYPE_MOBILE);
		// Moving from Wi-Fi to mobile without a disconnect in between is not reported; mobile is
		// reported only after the state has gone through 0.
		assertFalse(engine().contains("nativeUpdateNetworkState(4)"));
		network(null);
		assertEngine("nativeUpdateNetworkState(0)");
		network(ConnectivityManager.TYPE_MOBILE);
		assertEngine("nativeUpdateNetworkState(4)");
	}

	/**
	 * A null type means no active network. The broadcast's receiver runs only when the looper is
	 * drained, so idle() must come last for the asserts to see the report.
	 */
	private void network(Integer type)
	{
		ConnectivityManager connectivity = (ConnectivityManager)main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(type == null ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}
}
