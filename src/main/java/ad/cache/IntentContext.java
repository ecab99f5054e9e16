/*
 * Pairs an Android Intent with a Context in one holder of two final fields.
 */
package ad.cache;

import android.content.Context;
import android.content.Intent;

public class IntentContext {
    public final Intent intent;
    public final Context context;

    public IntentContext(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }
}
