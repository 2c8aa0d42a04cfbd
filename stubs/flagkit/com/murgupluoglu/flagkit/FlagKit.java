// Stand-in for FlagKit (com.murgupluoglu:flagkit, not served): every valid ISO country code gets
// the same placeholder flag, drawable/flagkit_placeholder beside this file; anything else gets 0.
package com.murgupluoglu.flagkit;

import android.content.Context;

import java.util.Arrays;
import java.util.Locale;

public final class FlagKit {
    private FlagKit() {
    }

    public static int getResId(Context context, String countryCode) {
        if (!Arrays.asList(Locale.getISOCountries()).contains(countryCode.toUpperCase(Locale.ROOT))) {
            return 0;
        }
        return context.getResources().getIdentifier("flagkit_placeholder", "drawable", context.getPackageName());
    }
}
