/*
 * Keeps app-wide state: onCreate stores the running Application in a static field for getInstance,
 * and two plain int values are held behind getters and setters.
 */
package telugu.baibil;

import android.app.Application;

public class Bible extends Application
{
    private int current;
    private int counter;
    private static Bible instance;

    /**
     * Returns null if called before onCreate has stored the instance.
     */
    public static synchronized Bible getInstance() {
        return instance;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

}
