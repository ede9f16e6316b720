// Stand-in for Firebase's FirebaseOptions (com.google.firebase): the project the app is set up
// for.
package com.google.firebase;

public final class FirebaseOptions {
    private final String projectId;

    FirebaseOptions(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }
}
