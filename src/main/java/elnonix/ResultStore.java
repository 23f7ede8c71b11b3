/*
 * A keyed store that writes integer values and reads them within a run window.
 */
package elnonix;

public interface ResultStore {

    Object readValue(String key, int count, int runWindow);
    Integer readCount(String key, int runWindow);

    void writeValue(String key, int value);
}
