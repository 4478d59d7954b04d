package net.jaltatra.callin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The sandbox takes com.android.internal.telephony.ITelephony from android-all (SDK 35, without
 * answerRingingCall/endCall), so PhoneMgr's calls would end in NoSuchMethodError. This runner
 * leaves that one interface to the app's class loader, which finds the old one from stubs/.
 */
public class OldTelephonyRunner extends RobolectricTestRunner {
    public OldTelephonyRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
    }
}
