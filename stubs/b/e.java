// Stand-in for the app's shrunk copy of OkHttp 3 (Call), handing on to okhttp3 3.14.9.
package b;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class e {
    private final Call call;

    e(Call call) {
        this.call = call;
    }

    /** enqueue */
    public void a(final f callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException ex) {
                callback.a(e.this, ex);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                try (ab r = new ab(response)) {
                    callback.a(e.this, r);
                }
            }
        });
    }

    /** cancel */
    public void a() {
        call.cancel();
    }
}
