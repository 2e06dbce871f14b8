/*
 * Drives the register settings dialog and the frontend choosing dialog on the EDT and checks that
 * their choices land in Pref, Env and the register driver. Pref is pointed at a test zone and node
 * once for the whole class. That node is dropped before the tests, in case an earlier run left it,
 * and again after them. Each test clicks buttons by label and reads saved values back through Pref
 * getters, so later assertions rely on what earlier OKs saved. The frontend test changes the
 * static Env.cassaUser and restores it, and Pref's user, in finally.
 */
package client.cassa.dialogs;

import client.cassa.Env;
import client.cassa.pos.kkt.shtrihm.FiscalRegShtrihM;
import client.cassa.utils.FileUtil;
import client.cassa.utils.IDo;
import client.cassa.utils.Pref;
import client.component.auth.AuthZone;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import server.protocol2.cassa.CassaUser;

import static client.cassa.dialogs.DialogTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The settings windows, shown modeless so that a test drives them. Pref works under a test-only
 * preferences root that is removed afterwards, so the program's own settings are never touched.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SettingsDialogsTest {
    /**
     * Name of the preferences node the test zone maps to; CashPaymentDialogTest uses a different
     * one, so the two classes do not share settings.
     */
    static final String ROOT = "cassa-dialogs-test";
    /**
     * Two frontends with distinct ids, so a combo choice between them shows in Env and Pref.
     */
    static final CassaUser USER1 = new CassaUser(new CassaUser.Frontend(1, "Касса 1", "t1"), 10, "s1");
    static final CassaUser USER2 = new CassaUser(new CassaUser.Frontend(2, "Касса 2", "t2"), 20, "s2");

    @BeforeAll
    static void testPrefs() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // Dropping before use means stale values from an interrupted run cannot make
        // getConnectedKKT non-null at the first check.
        drop(Preferences.userRoot().node(AuthZone.TEST.getPreferencesUserRootNode(ROOT)));
        Pref.setZone(AuthZone.TEST, ROOT);
        Pref.setUser(USER1);
    }

    @AfterAll
    static void dropTestPrefs() throws Exception {
        // JUnit runs AfterAll even when the assumption in BeforeAll aborted the class, so a
        // headless run returns here without touching files or preferences.
        if (GraphicsEnvironment.isHeadless()) return;
        File tmp = FileUtil.getCassaTmpFolder();
        try (Stream<Path> paths = Files.walk(tmp.toPath())) {
            // Files.walk lists a folder before its contents. Reversing the order deletes files and
            // subfolders first, so each folder is empty when its turn comes.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        drop(Preferences.userRoot().node(AuthZone.TEST.getPreferencesUserRootNode(ROOT)));
    }

    @AfterEach
    void closeWindows() throws Exception {
        closeAllWindows();
    }

    @Test
    void kktSettingsReachPrefRegisterAndCheck() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        KKTSettingsDialog[] dialog = new KKTSettingsDialog[1];
        List<JTextField> fields = new ArrayList<>();
        onEdt(() -> {
            dialog[0] = new KKTSettingsDialog(null, Dialog.ModalityType.MODELESS, checks::incrementAndGet);
            dialog[0].setVisible(true);
            click(dialog[0], "Подключенная");
            // COM port, department, cashier and admin passwords
            fields.addAll(find(dialog[0], JTextField.class));
            // Values follow the field order given in the comment above; the COM port "COM3" is
            // meant to be refused.
            String[] values = {"COM3", "2", "30", "7"};
            for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        });

        // a COM port that is not a number is refused with a message: nothing saved, no check
        SwingUtilities.invokeLater(() -> click(dialog[0], "OK"));
        Window message = await(w -> !find(w, JOptionPane.class).isEmpty());
        onEdt(message::dispose);
        onEdt(() -> {
            assertTrue(dialog[0].isVisible());
            // Still null because the refused OK saved nothing.
            assertNull(Pref.getConnectedKKT());
            assertEquals(0, checks.get());

            fields.get(0).setText("3");
            click(dialog[0], "OK");
            assertFalse(dialog[0].isVisible());
            assertEquals(Boolean.TRUE, Pref.getConnectedKKT());
            assertEquals(Integer.valueOf(3), Pref.getKKTComPort());
            assertEquals(Integer.valueOf(2), Pref.getKKTDepartment());
            assertEquals("30", Pref.getKKTPasswordCashier());
            assertEquals("7", Pref.getKKTPasswordAdmin());
            // The register driver receives the department and passwords at the same OK, not only
            // Pref.
            assertEquals(2, FiscalRegShtrihM.getDepartment());
            assertEquals("30", FiscalRegShtrihM.getPasswordCashier());
            assertEquals("7", FiscalRegShtrihM.getPasswordAdmin());
            assertEquals(1, checks.get());

            // shown again it starts from the saved settings; autonomous keeps the register ones
            dialog[0].setVisible(true);
            assertEquals("3", fields.get(0).getText());
            click(dialog[0], "Автономная");
            // Autonomous mode disables the fields. Its OK keeps the earlier COM port 3, and the
            // check runs a second time.
            assertFalse(fields.get(0).isEnabled());
            click(dialog[0], "OK");
            assertEquals(Boolean.FALSE, Pref.getConnectedKKT());
            assertEquals(Integer.valueOf(3), Pref.getKKTComPort());
            assertEquals(2, checks.get());
        });
    }

    @Test
    void frontendChoiceReachesEnvAndPref() throws Exception {
        List<CassaUser> users = Arrays.asList(USER1, USER2);
        List<String> calls = new ArrayList<>();
        // Records which callback the dialog calls, so the test can tell Cancel from OK.
        IDo ido = new IDo() {
            public void success() { calls.add("success"); }
            public void fail() { calls.add("fail"); }
        };
        CassaUser before = Env.cassaUser;
        Env.cassaUser = USER1;
        try {
            onEdt(() -> {
                FrontendChoosingDialog dialog = new FrontendChoosingDialog(null, Dialog.ModalityType.MODELESS, users, ido);
                dialog.setVisible(true);
                find(dialog, JComboBox.class).get(0).setSelectedItem(USER2);
                // Cancel calls fail and leaves Env.cassaUser as it was.
                click(dialog, "Отмена");
                assertSame(USER1, Env.cassaUser);

                // shown again it starts from the frontend worked under
                dialog.setVisible(true);
                // The combo was set to USER2 before Cancel, yet showing the dialog again resets it
                // to Env.cassaUser.
                assertSame(USER1, find(dialog, JComboBox.class).get(0).getSelectedItem());
                find(dialog, JComboBox.class).get(0).setSelectedItem(USER2);
                click(dialog, "OK");
                assertFalse(dialog.isVisible());
            });
            assertEquals(Arrays.asList("fail", "success"), calls);
            assertSame(USER2, Env.cassaUser);
            // getProperCassaUser picks USER2 from the list, which shows that OK also saved the
            // choice in Pref.
            assertSame(USER2, Pref.getProperCassaUser(users));
        } finally {
            // Restores the static state so later tests start under USER1.
            Env.cassaUser = before;
            Pref.setUser(USER1);
        }
    }
}
