// Stand-in for androidx.databinding:viewbinding (the Android Gradle plugin's view binding runtime,
// not served by Maven Central): the interface that the hand-written bindings implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
