// Stand-in for Firebase Messaging's entry class (firebase-messaging, not served). Here only its
// type is named.
package com.google.firebase.messaging;

public class FirebaseMessaging {
}
