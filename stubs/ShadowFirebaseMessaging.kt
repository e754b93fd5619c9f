// Stand-in for Google Play services, which hand an app its FCM token and can't run here: a
// Robolectric shadow of FirebaseMessaging.getToken(), on the test class path only. It answers with
// the token that a test sets; with none set, the request fails as it does without Play services.
package cz.britedor.worker

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    /**
     * Returns an already finished task; the real getToken finishes later, after Play services
     * answer.
     */
    @Implementation
    fun getToken(): Task<String> =
        token?.let { Tasks.forResult(it) } ?: Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        /** The token that Google Play services would hand out. */
        var token: String? = null
    }
}
