// Stand-in for the app's shrunk copy of OkHttp 3 (Request and its Builder), handing on to okhttp3 3.14.9.
package b;

import okhttp3.Request;

public class z {
    final Request request;

    z(Request request) {
        this.request = request;
    }

    public static class a_2 {
        private final Request.Builder builder = new Request.Builder();

        /** url */
        public a_2 a(String url) {
            builder.url(url);
            return this;
        }

        /** post */
        public a_2 a(q body) {
            builder.post(body.body);
            return this;
        }

        /** build */
        public z a() {
            return new z(builder.build());
        }
    }
}
