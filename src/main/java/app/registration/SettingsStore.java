/*
 * Interface for a string key–value store with two emptiness checks, two ways to write an entry and
 * four accessors that each return a HashMap of strings.
 */
package app.registration;

import java.util.HashMap;

public interface SettingsStore {

     boolean isEmpty();

     boolean hasData();

     void storeData(String key, String value);

     HashMap<String, String> getPrimaryMap();

     HashMap<String, String> getSecondaryMap();

     HashMap<String, String> getTertiaryMap();

     HashMap<String, String> getRawMap();

     void putEntry(String key, String value);
}
