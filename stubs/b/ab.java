// Stand-in for the app's shrunk copy of OkHttp 3 (Response), handing on to okhttp3 3.14.9.
package b;

import java.io.Closeable;

import okhttp3.Response;

public class ab implements Closeable {
    private final Response response;

    ab(Response response) {
        this.response = response;
    }

    /** body */
    public ac e() {
        return new ac(response.body());
    }

    @Override
    public void close() {
        response.close();
    }
}
