// Stand-in for the GIF view library (its native decoder does not load on the JVM).
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
