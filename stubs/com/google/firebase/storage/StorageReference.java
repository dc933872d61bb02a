/*
 * Stand-in for Firebase Storage's StorageReference, which no registry serves here: a path under a
 * bucket, resolved to a download URL under the bucket's base URL.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(bucket, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** Fails when the app's options name no storage bucket. */
    public Task<Uri> getDownloadUrl() {
        if (bucket == null || bucket.isEmpty()) {
            return Tasks.forException(new IllegalStateException("FirebaseApp has no storage bucket"));
        }
        // Completes at once with bucket plus path; Firebase's version asks the Storage service
        // over the network.
        return Tasks.forResult(Uri.parse(bucket).buildUpon().appendEncodedPath(path).build());
    }
}
