// Stand-in for the app's shrunk copy of OkHttp 3 (OkHttpClient), handing on to okhttp3 3.14.9.
package b;

import okhttp3.OkHttpClient;

public class w {
    private final OkHttpClient client = new OkHttpClient();

    /** newCall */
    public e a(z request) {
        return new e(client.newCall(request.request));
    }

    /** dispatcher */
    public n s() {
        return new n(client.dispatcher());
    }
}
