/*
 * A prompt for a single input field. It keeps immutable settings: parameter name, pattern, label,
 * error texts, remember flag and a numeric input-type code. execute turns the code into Android
 * InputType flags, builds a PaymentForm with one input from these settings and gives the form to
 * the listener. toBundle and the Bundle constructor share their keys and add a "ui_prompt" type
 * tag. displayError is stored, serialized and printed by toString, but execute does not pass it to
 * the form.
 */
package mobilepay.lib;

import android.os.Bundle;
import android.text.InputType;

import java.util.Map;

import mobilepay.lib.model.GameAction;
import mobilepay.lib.model.GameContext;
import mobilepay.lib.model.ModelCallback;
import mobilepay.lib.model.Navigator;

public final class PromptAction implements GameAction {

    private final String    name;
    private final String    param;
    private final String    pattern;
    private final String    label;
    private final String    errorLabel;
    private final String    displayError;
    private final boolean   remember;
    /**
     * A numeric code, translated in execute into Android InputType flags; it is not itself an
     * InputType value.
     */
    private final int       inputType;

    //---------------------------------------------------------------
    // Constructors

    public PromptAction(final String name,
                        final String param,
                        final String pattern,
                        final String label,
                        final String errorLabel,
                        final String displayError,
                        final boolean remember,
                        final int inputType
                        ) {
        this.name = name;
        this.param = param;
        this.pattern = pattern;
        this.label = label;
        this.errorLabel = errorLabel;
        this.displayError = displayError;
        this.remember = remember;
        this.inputType = inputType;
    }

    /**
     * Constructor for creation from Bundle data
     */
    public PromptAction(Bundle bundle) {
        // Missing keys give null strings, false for remember and 0 for the input type, and code 0
        // falls back to plain text.
        this(bundle.getString("com.renberio.android.bundle.NAME"),
                bundle.getString("com.renberio.android.bundle.PARAM"),
                bundle.getString("com.renberio.android.bundle.PATTERN"),
                bundle.getString("com.renberio.android.bundle.LABEL"),
                bundle.getString("com.renberio.android.bundle.ERRORLABEL"),
                bundle.getString("com.renberio.android.bundle.DISPLAYERROR"),
                bundle.getBoolean("com.renberio.android.bundle.REMEMBER"),
                bundle.getInt("com.renberio.android.bundle.INPUTTYPE")
                );
    }
    
    //---------------------------------------------------------------
    // Public interface method

    @Override
    public final void execute(final GameContext context, final Navigator navigator, final Map data,
            final ModelCallback.Listener listener) {
        final PaymentForm.PaymentFormBuilder builder = new PaymentForm.PaymentFormBuilder();
        // map the input type to Android InputType flags
        int androidInputType = InputType.TYPE_CLASS_TEXT;
        // Only codes 2 to 7 and 14 are mapped; any other code, such as 0, 1 or 8, keeps plain
        // text. Example: code 7 gives TYPE_CLASS_TEXT combined with the password variation, so the
        // entry is masked.
        switch (inputType) {
        case 2:
            androidInputType = InputType.TYPE_CLASS_NUMBER;
            break;
        case 3:
            androidInputType = InputType.TYPE_CLASS_PHONE;
            break;
        case 4:
            androidInputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            break;
        case 5:
            androidInputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                    | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
            break;
        case 6:
            androidInputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
            break;
        case 7:
            androidInputType = InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            break;
        // Code 14 gives a numeric keypad with the password variation.
        case 14:
            androidInputType = InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD;
            break;
        default:
            break;
        }
        // The field always starts empty. The trailing false is passed where DcbDialogAction passes
        // its secure flag.
        builder.addInput(label, param, "", pattern,
                errorLabel, androidInputType, remember, false);
        final PaymentForm pform = builder.build();
        // With a null listener, the form is built and then dropped.
        if(listener != null) {
            listener.onDialogBuilderReady(pform);
        }
    }

    @Override
    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("com.renberio.android.bundle.NAME", this.name);
        bundle.putString("com.renberio.android.bundle.PARAM", this.param);
        bundle.putString("com.renberio.android.bundle.PATTERN", this.pattern);
        bundle.putString("com.renberio.android.bundle.LABEL", this.label);
        bundle.putString("com.renberio.android.bundle.ERRORLABEL", this.errorLabel);
        bundle.putString("com.renberio.android.bundle.DISPLAYERROR", this.displayError);
        bundle.putBoolean("com.renberio.android.bundle.REMEMBER", this.remember);
        bundle.putInt("com.renberio.android.bundle.INPUTTYPE", this.inputType);
        bundle.putString("com.renberio.android.bundle.TYPE", "ui_prompt");
        return bundle;
    }

    /**
     * Cache attributes are ignored.
     */
    @Override
    public final void addCacheEntry(GameAction.GameActionAttribute attrib) {
        // prompt actions don't use cacheEntries
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String toString() {
        // Null fields are printed as "null" by StringBuffer.append.
        StringBuffer sb = new StringBuffer().append(name);
        sb.append(" - param:").append(param);
        sb.append("; label:").append(label);
        sb.append("; pattern:").append(pattern);
        sb.append("; errorlabel:").append(errorLabel);
        sb.append("; displayError:").append(displayError);
        sb.append("; remember:").append(remember);
        sb.append("; inputType:").append(inputType);
        return sb.toString();
    }

}
