// Stands in for the phone service's hidden interface com.android.internal.telephony.ITelephony as
// older platforms had it (the SDK 35 one has neither answerRingingCall() nor endCall()); apps of
// that time carried it in their own source tree. PhoneMgr casts to it and calls both.
// Under Robolectric the sandbox loads the SDK 35 interface of the same name from android-all, so
// the calls would end in NoSuchMethodError; a test that drives them runs with
// net.jaltatra.callin.OldTelephonyRunner, which leaves this one class to the app's class loader.
// It does not extend IInterface: the sandbox's own ITelephony$Stub and $Default implement it, and
// an IInterface from the app's loader would clash with theirs (a LinkageError on asBinder()).
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;
}
