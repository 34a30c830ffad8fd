// Host adaptation, not a stand-in: the SDK sets chunked streaming on every connection, which
// Android's HTTP stack allows on a GET and the JDK's refuses. This Robolectric shadow of that one
// method opens the connection without it, so the real SDK runs unchanged against the stand-in.
package standin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.facebook.Request")
public class ShadowRequest {
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
