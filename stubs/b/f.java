// Stand-in for the app's shrunk copy of OkHttp 3 (Callback), handing on to okhttp3 3.14.9.
package b;

import java.io.IOException;

public interface f {
    /** onFailure */
    void a(e call, IOException e);

    /** onResponse */
    void a(e call, ab response) throws IOException;
}
