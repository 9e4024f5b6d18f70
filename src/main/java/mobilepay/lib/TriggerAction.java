/*
 * Pairs a trigger type and pattern with an ordered list of reaction actions. Reactions are added
 * with addReaction or rebuilt from a Bundle, and read by index through getReaction and
 * getReactionCount. toBundle writes the count and each reaction's own Bundle under indexed keys;
 * the Bundle constructor reads them back through ActionUtils.createAction. getName returns the
 * trigger type, which addCacheEntry can replace later.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import mobilepay.lib.model.GameAction;
import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.ModelCallback;
import mobilepay.lib.model.Navigator;

public final class TriggerAction implements GameAction {

    private String triggerType;
    private String triggerPattern;
    private ArrayList reactions      =   new ArrayList();

    public TriggerAction(String triggerType, String triggerPattern) {
        this.triggerType = triggerType;
        this.triggerPattern = triggerPattern;
    }

    /**
     * Constructor for creation from Bundle data
     */
    public TriggerAction(Context context, GameContext gameContext, Bundle bundle) {
        this(bundle.getString("com.renberio.android.bundle.TRIGGER_TYPE"),
                bundle.getString("com.renberio.android.bundle.TRIGGER_PATTERN"));

        // A missing count reads as 0, which leaves the reaction list empty.
        int reactionCount = bundle.getInt("com.renberio.android.bundle.TRIGGER_REACTION_COUNT");

        for(int i = 0; i < reactionCount; i++) {
            // The index follows the key with no separator, so reaction 12 is stored under
            // "...TRIGGER_REACTION12".
            Bundle reactionBundle = bundle.getBundle("com.renberio.android.bundle.TRIGGER_REACTION" + i);

            // Absent entries are skipped, so the list can end up shorter than the count, with
            // later reactions moving to lower indices.
            if(reactionBundle != null) {
                // Create and add reaction to trigger
                reactions.add(ActionUtils.createAction(context, gameContext, reactionBundle));
            }

        }
    }

    //---------------------------------------------------------------
    // Public interface methods

    @Override
    public final void execute(final GameContext context,
                              final Navigator navigator,
                              final Map data,
                              final ModelCallback.Listener listener) {
        // Every call throws a RuntimeException with a null message.
        throw new RuntimeException((String) null);
    }

    @Override
    public final void addCacheEntry(GameAction.GameActionAttribute attrib) {
        // The attribute and its key must not be null. The key is compared without regard to case,
        // so "Pattern" updates triggerPattern; other keys are ignored.
        if(attrib.getKey().equalsIgnoreCase("type")) {
            triggerType = attrib.getValue();
        } else if(attrib.getKey().equalsIgnoreCase("pattern")) {
            triggerPattern = attrib.getValue();
        }
    }

    @Override
    public final String getName() {
        return triggerType;
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putString("com.renberio.android.bundle.TYPE", "trigger");

        bundle.putString("com.renberio.android.bundle.TRIGGER_TYPE", triggerType);
        bundle.putString("com.renberio.android.bundle.TRIGGER_PATTERN", triggerPattern);

        bundle.putInt("com.renberio.android.bundle.TRIGGER_REACTION_COUNT", reactions.size());

        for(int i = 0; i < reactions.size(); i++) {
            bundle.putBundle("com.renberio.android.bundle.TRIGGER_REACTION" + i,
                    ((GameAction)(reactions.get(i))).toBundle());
        }

        return bundle;
    }

    //---------------------------------------------------------------
    // Public methods

    public final GameAction getReaction(int i) {
        // An index outside 0 to getReactionCount() - 1 makes ArrayList throw
        // IndexOutOfBoundsException.
        return (GameAction)(reactions.get(i));
    }

    public final int getReactionCount() {
        return reactions.size();
    }

    public final String getTriggerType() {
        return triggerType;
    }

    public final String getTriggerPattern() {
        return triggerPattern;
    }

    public final void addReaction(GameAction reaction) {
        reactions.add(reaction);
    }

}
