// Stand-in for OneSignal's push subscription types (the SDK and its server can't be had here).
package com.onesignal.user.subscriptions

/** The subscription as it stands: [id] is empty until the service assigns one. */
class PushSubscriptionState(val id: String, val optedIn: Boolean)

class PushSubscriptionChangedState(val previous: PushSubscriptionState, val current: PushSubscriptionState)

interface IPushSubscriptionObserver {
    fun onPushSubscriptionChange(state: PushSubscriptionChangedState)
}
