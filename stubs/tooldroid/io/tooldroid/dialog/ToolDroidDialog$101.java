// Stand-in for io.tooldroid's remote in-app dialog service (not served): no dialog panel is
// reachable, so constructing it shows nothing.
package io.tooldroid.dialog;

import android.app.Activity;

public class ToolDroidDialog$101 {
    public ToolDroidDialog$101(Activity activity) {
    }
}
