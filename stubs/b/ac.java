// Stand-in for the app's shrunk copy of OkHttp 3 (ResponseBody), handing on to okhttp3 3.14.9.
package b;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ac {
    private final ResponseBody body;

    ac(ResponseBody body) {
        this.body = body;
    }

    /** string */
    public String d() throws IOException {
        return body.string();
    }
}
