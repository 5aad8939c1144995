// Stand-in for the app's shrunk copy of OkHttp 3 (FormBody and its Builder), handing on to okhttp3 3.14.9.
package b;

import okhttp3.FormBody;

public class q {
    final FormBody body;

    q(FormBody body) {
        this.body = body;
    }

    public static class a_2 {
        private final FormBody.Builder builder = new FormBody.Builder();

        /** add */
        public a_2 a(String name, String value) {
            builder.add(name, value);
            return this;
        }

        /** build */
        public q a() {
            return new q(builder.build());
        }
    }
}
