package mobilepay.lib;

import com.braintreegateway.encryption.Braintree;

import mobilepay.lib.model.GameAction;

/**
 * What a builder's dialog hands to the activity: actions to run and links clicked.
 */
public interface EventListener {

    void onActionEvent(GameAction action);

    void onUrl(String url);

    /**
     * The card encryption of the service, or null when there is none.
     */
    Braintree getBraintree();
}
