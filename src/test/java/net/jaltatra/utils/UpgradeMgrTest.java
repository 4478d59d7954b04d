package net.jaltatra.utils;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.File;
import java.nio.file.Files;

import net.jaltatra.TestSupport;
import net.jaltatra.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeMgrTest {
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = StubServer.shared();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void newerVersionIsDownloadedButForeignSignatureRefused() throws Exception {
        UpgradeMgr.VersionInfo v = UpgradeMgr.getInstance().checkAndDownload(1.0f);
        assertEquals(2.0f, v.version, 0f);
        assertArrayEquals(Files.readAllBytes(new File(server.getDataDir(), "apk/live_lock_screen_2.0.apk").toPath()),
                Files.readAllBytes(new File(v.localpath).toPath()));
        assertFalse(UpgradeMgr.getInstance().installFile(v.localpath, app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noNewerVersionOrServerErrorGivesNull() {
        assertNull(UpgradeMgr.getInstance().checkAndDownload(2.0f));
        File dir = server.getDataDir();
        server.setDataDir(new File(app.getCacheDir(), "none"));
        try {
            assertNull(UpgradeMgr.getInstance().checkAndDownload(1.0f));
        } finally {
            server.setDataDir(dir);
        }
    }

    @Test
    public void installFileComparesSignatureSets() throws Exception {
        File apk = new File(app.getCacheDir(), "u.apk");
        Files.write(apk.toPath(), new byte[] {1});
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Signature a = new Signature(new byte[] {1, 2}), b = new Signature(new byte[] {3, 4});
        self.signatures = new Signature[] {a, b};
        PackageInfo archive = new PackageInfo();
        archive.signatures = new Signature[] {b, a};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
        assertTrue(UpgradeMgr.getInstance().installFile(apk.getPath(), app));
        assertEquals(apk.getPath(), shadowOf(app).getNextStartedActivity().getData().getPath());

        archive.signatures = new Signature[] {a};
        assertFalse(UpgradeMgr.getInstance().installFile(apk.getPath(), app));
        assertFalse(UpgradeMgr.getInstance().installFile(apk.getPath() + "x", app));
    }
}
