// Stand-in for the app's shrunk copy of OkHttp 3 (Dispatcher), handing on to okhttp3 3.14.9.
package b;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Dispatcher;

public class n {
    private final Dispatcher dispatcher;

    n(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** queuedCalls */
    public List<e> b() {
        return wrap(dispatcher.queuedCalls());
    }

    /** runningCalls */
    public List<e> c() {
        return wrap(dispatcher.runningCalls());
    }

    private static List<e> wrap(List<Call> calls) {
        List<e> list = new ArrayList<>();
        for (Call call : calls) {
            list.add(new e(call));
        }
        return list;
    }
}
