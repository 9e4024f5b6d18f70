package mobilepay.lib.model;

import android.os.Bundle;

import java.util.Map;

/**
 * One step of a payment flow, parsed from the service data and run by a payment processor.
 */
public interface GameAction {

    /**
     * One attribute of an action element in the service data, fed to addCacheEntry while parsing.
     */
    final class GameActionAttribute {
        private final String key;
        private final String value;

        public GameActionAttribute(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    String getName();

    Bundle toBundle();

    void addCacheEntry(GameActionAttribute attrib);

    void execute(GameContext context, Navigator navigator, Map data, ModelCallback.Listener listener);
}
