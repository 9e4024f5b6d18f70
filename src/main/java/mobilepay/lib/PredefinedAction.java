/*
 * A named group of child GameActions that share a string cache. execute builds a CcDialogBuilder
 * from the game context, the name, the cache and a map from each child's name to the child, then
 * hands it to the listener. toBundle writes the cache, the child count and each child's own Bundle
 * under indexed keys. The Bundle constructor reads these back, rebuilding children in the same
 * order through ActionUtils.createAction.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobilepay.lib.model.GameAction;
import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.ModelCallback;
import mobilepay.lib.model.Navigator;

public final class PredefinedAction implements GameAction {

    private final String name;
    /**
     * Holds String keys and values only: addCacheEntry and the Bundle constructor are its only
     * writers.
     */
    private Map             cache;
    /**
     * May be null; every method treats null as an empty list.
     */
    private final List      actions;

    public PredefinedAction(String name, List actions) {
        this.name = name;
        this.actions = actions;
        cache = new HashMap();
    }

    //---------------------------------------------------------------
    // GameAction implementation

    @Override
    public final Bundle toBundle() {
        int actionCount = (actions!=null?actions.size():0);

        Bundle bundle = new Bundle();
        bundle.putString("com.renberio.android.bundle.TYPE", "ui_predefined");
        bundle.putString("com.renberio.android.bundle.NAME", this.name);
        Bundle cacheBundle = new Bundle();
        // The casts rely on the cache holding only strings, which its writers ensure.
        for (Object key : cache.keySet()) {
            cacheBundle.putString((String) key, (String) cache.get(key));
        }
        bundle.putBundle("com.renberio.android.bundle.CACHE", cacheBundle);
        // The count is written only when there are children. The Bundle constructor reads a
        // missing count as 0 and sets actions to null, so an empty list comes back as null.
        if (actionCount > 0) {
            bundle.putInt("com.renberio.android.bundle.ACTION_COUNT", actionCount);
            for (int i=0; i<actionCount; i++) {
                Bundle actBundle = ((GameAction) actions.get(i)).toBundle();
                bundle.putBundle("com.renberio.android.bundle.ACTION_" + i, actBundle);
            }
        }
        return bundle;
    }

    @Override
    public final void addCacheEntry(final GameAction.GameActionAttribute attrib) {
        // A null attribute, key or value is ignored; a repeated key replaces the earlier value.
        if(attrib != null && attrib.getKey() != null && attrib.getValue() != null)
            cache.put(attrib.getKey(), attrib.getValue() );
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String toString() {
        int actionCount = (actions!=null?actions.size():0);
        String actNames = "";
        // Example: children named "a" and "b" give "name actions: [a,b]".
        for (int i=0; i<actionCount; i++) {
            if (actNames.length() != 0)
                actNames += ",";
            GameAction tmp = ((GameAction) actions.get(i));
            actNames += tmp.getName();
        }
        return name + " actions: [" + actNames + "]";
    }

    @Override
    public final void execute(final GameContext context,
                              final Navigator navigator,
                              final Map data,
                              final ModelCallback.Listener listener) {
        final CcDialogBuilder form = new CcDialogBuilder(context, name, cache, buildActionMap());
        listener.onDialogBuilderReady(form);
    }

    private Map buildActionMap() {
        int actionCount = (actions!=null?actions.size():0);
        Map resultMap = new HashMap();
        // Children that share a name collapse into one entry, and the later child wins.
        for (int i=0; i<actionCount; i++) {
            final GameAction tmp = (GameAction) actions.get(i);
            resultMap.put(tmp.getName(), tmp);
        }
        return resultMap;
    }

    /**
     * Constructor for creation from Bundle data
     */
    public PredefinedAction(Context context, GameContext gameContext, Bundle outerbundle) {
        int actionCount = outerbundle.getInt("com.renberio.android.bundle.ACTION_COUNT", 0);

        this.name = outerbundle.getString("com.renberio.android.bundle.NAME");
        cache = new HashMap();
        Bundle cacheBundle = outerbundle.getBundle("com.renberio.android.bundle.CACHE");
        // toBundle always writes the cache Bundle, even when it is empty, and this loop depends on
        // it being there.
        for (String key : cacheBundle.keySet()) {
            cache.put(key, cacheBundle.getString(key));
        }

        if (actionCount > 0) {
            actions = new ArrayList();
            GameAction gameAct;
            for (int i=0; i < actionCount; i++) {
                // Indices run from 0 to count - 1, so the children keep the order toBundle stored
                // them in.
                gameAct = ActionUtils.createAction(context, gameContext, 
                            outerbundle.getBundle("com.renberio.android.bundle.ACTION_" + i));

                actions.add(gameAct);
            }
        } else {
            actions = null;
        }
    }
    
}
