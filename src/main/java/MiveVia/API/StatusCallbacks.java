/*
 * Reports that an operation has started and its integer progress.
 */
package MiveVia.API;

public interface StatusCallbacks {
    void notifyStarted();

    void notifyProgress(int i);
}
