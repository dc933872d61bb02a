/*
 * Stand-in for Firebase Storage's FirebaseStorage, which no registry serves here: only the members
 * that MoreAppsDialogBox calls. Files live under the default FirebaseApp's storage bucket, which the
 * host app's Firebase options give as a base URL (for the tests, a server on this machine).
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseApp;

public class FirebaseStorage {
    private final FirebaseApp app;

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
    }

    /** Throws IllegalStateException, as FirebaseApp.getInstance() does, when there is no default app. */
    public static FirebaseStorage getInstance() {
        return new FirebaseStorage(FirebaseApp.getInstance());
    }

    public StorageReference getReference() {
        // Keeps a null bucket, which fails later in getDownloadUrl; Firebase's getReference throws
        // instead.
        return new StorageReference(app.getOptions().getStorageBucket(), "");
    }
}
