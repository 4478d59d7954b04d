// Stands in for the phone service's hidden interface com.android.internal.telephony.ITelephony as
// older platforms had it (the SDK 35 one has neither answerRingingCall() nor endCall()); apps of
// that time carried it in their own source tree so that PhoneMgr compiles. At run time the
// platform's own interface of this name wins: Robolectric's sandbox loads the SDK 35 one from
// android-all, never this one, so a call to either method there ends in NoSuchMethodError.
package com.android.internal.telephony;

import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {

	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;
}
