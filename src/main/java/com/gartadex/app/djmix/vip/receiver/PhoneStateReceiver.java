/*
 * Turns phone-state broadcasts into call events: incoming start, outgoing start, incoming end,
 * outgoing end and missed. Its state lives in static fields, so it is shared across receiver
 * instances and across broadcasts. The outgoing-call broadcast only records the dialled number.
 * State broadcasts map EXTRA_STATE to a CALL_STATE constant and pass it to onStateChanged, which
 * compares it with the previous state. The hooks are empty protected methods meant to be
 * overridden, and both start hooks route to onCallStarted.
 */
package com.gartadex.app.djmix.vip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public class PhoneStateReceiver extends BroadcastReceiver {
    private static boolean isIncoming;
    /**
     * Starts at 0, which equals CALL_STATE_IDLE, so a first IDLE broadcast is treated as no
     * change.
     */
    private static int lastState;
    private static String phoneNumber;
    private static Date callStartTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            //The outgoing number is only given here, so it is kept for the later call events.
            phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
        } else {
            String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // An unrecognised state string is treated as IDLE.
            int newState = TelephonyManager.CALL_STATE_IDLE;

            if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                newState = TelephonyManager.CALL_STATE_IDLE;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                newState = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                newState = TelephonyManager.CALL_STATE_RINGING;
            }

            onStateChanged(context, newState, number);
        }
    }

    public void onStateChanged(Context context, int state, String number) {
        if (lastState == state) { //No change, debounce extras
            return;
        }
        // RINGING, OFFHOOK, IDLE gives incoming start then incoming end; RINGING, IDLE gives a
        // missed call; IDLE, OFFHOOK, IDLE gives outgoing start then outgoing end.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                // The ringing time becomes the start passed to the missed-call and incoming-end
                // hooks.
                callStartTime = new Date();
                phoneNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook are pickups of incoming calls. Nothing done on them
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    // The number passed here is the one saved from NEW_OUTGOING_CALL, not the one
                    // from this broadcast.
                    onOutgoingCallStarted(context, phoneNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(context, phoneNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, phoneNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, phoneNumber, callStartTime, new Date());
                }
                break;
        }
        // Updated only after the switch, because every case compares against the previous state.
        lastState = state;
    }

    /**
     * Common hook for both kinds of call start; does nothing unless overridden.
     */
    protected void onCallStarted(Context ctx, String number, Date start) {
    }

    protected void onIncomingCallStarted(Context ctx, String number, Date start) {
        onCallStarted(ctx, number, start);
    }

    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {
        onCallStarted(ctx, number, start);
    }

    /**
     * This hook, the outgoing-end hook and the missed-call hook do nothing here; a subclass
     * overrides them to act on each event.
     */
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {
    }

    protected void onMissedCall(Context ctx, String number, Date start) {
    }
}
