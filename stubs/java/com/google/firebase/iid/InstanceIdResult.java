// Stand-in for Firebase Instance ID (firebase-iid): InstanceIdResult. Plain: see FirebaseInstanceId.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
