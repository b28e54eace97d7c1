package com.firebase.jobdispatcher;

/**
 * Stand-in for the Firebase JobDispatcher library, which no registry serves. The agent only names
 * this type (an unused field in PeriodicJobService); its scheduling runs on WorkManager.
 */
public class FirebaseJobDispatcher {
}
