/*
 * Runs the gpg command-line tool against a private home directory and maps its outcome to a Result
 * paired with a fingerprint or message text. Each public operation builds gpg arguments and hands
 * them to runGnuPG, which adds the shared options, runs the process and parses its stderr into a
 * GPGResult. Status lines and human-readable lines are kept apart there, and the get*Result
 * helpers or the operation itself decide success from them. The nested JUnit test seeds the home
 * directory with keyrings from resources and round-trips data through the same methods.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import junit.framework.TestCase;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;

import tiny.Empty;
import tiny.Encoding;
import tiny.Pair;
import tiny.Rethrow;
import tiny.Strings;
import tiny.Utils;

public class GnuPG {
    public enum Result {
        OK, SIGNATURE_BAD, NOT_VALID_PGP, SECRET_KEY_NOT_AVAILABLE, OTHER_FATAL_ERROR,
    }

    private static final Log LOG = Common.getLog();

    /**
     * Passed as --homedir on every gpg call, so keys imported or removed here stay in this
     * directory under the workdir.
     */
    private static final File GNUPG_DIR = Workdir.openFileInWorkdir("gnupg");

    /**
     * --batch keeps gpg from prompting, since it has no terminal to answer from.
     */
    private static final String[] appendGnuPGCommand = { "--batch", "--homedir", GNUPG_DIR.getAbsolutePath() };

    /**
     * runGnuPG turns the FileNotFoundException from this method into a RuntimeException.
     */
    private static void addGpgCommand(List<String> cmds) throws FileNotFoundException {
        Common.addExecutableToCommand(cmds, "gpg");
        cmds.addAll(Arrays.asList(appendGnuPGCommand));
    }

    private GnuPG() {};

    /**
     * Holder class, so the JVM creates the instance only when getInstance first reads the field.
     */
    private static class GnuPgSingleton {
        static GnuPG gnupg = new GnuPG();
    }

    public static GnuPG getInstance() {
        return GnuPgSingleton.gnupg;
    }

    /**
     * Feeds the key text to gpg on stdin. gpg reports reason 1 for a new key and 0 for an
     * unchanged one, so importing the same key twice also succeeds. From a status line "IMPORT_OK
     * 1 <fingerprint>", getMessage returns "<fingerprint>".
     */
    public Pair<Result, String> importKey(String key) {
        GPGResult r = runGnuPG(key, null, "--import");
        String fingerprint = r.getMessage("IMPORT_OK 0 ", "IMPORT_OK 1 ");
        if (fingerprint != null) {
            return Pair.cons(Result.OK, fingerprint);
        } else {
            return Pair.cons(Result.OTHER_FATAL_ERROR, r.toString());
        }
    }

    /**
     * Sends empty stdin. Success needs both exit code 0 and no status lines at all, so any status
     * output counts as failure.
     */
    public Pair<Result, String> removeKey(String fingerprint) {
        GPGResult r = runGnuPG("", null, "--delete-key", fingerprint);
        if (r.exitCode == 0 && r.statusMessages.size() == 0) {
            return Pair.cons(Result.OK, null);
        } else {
            return Pair.cons(Result.OTHER_FATAL_ERROR, r.toString());
        }
    }

    /**
     * The passphrase goes to stdin and gpg reads it via --passphrase-fd 0. Success is judged only
     * by whether outFile ended up non-empty, not by the exit code.
     */
    public Pair<Result, String> encryptFile(File inFile, File outFile, String keyID, String passPhrase) {
        GPGResult r = runGnuPG(passPhrase, null, "--output", outFile.getAbsolutePath(), "--passphrase-fd", "0", "-r", keyID,
                "--encrypt", inFile.getAbsolutePath());

        return Pair.cons(getEncryptResult(r, outFile), r.humanMessages.toString());
    }

    /**
     * Streams plaintext through stdin ("-" as input) and copies gpg's stdout into out.
     * --trust-model always lets a just-imported key be used without a trust signature. Success
     * needs an END_ENCRYPTION status line.
     */
    public Pair<Result, String> encrypt(InputStream plaintext, OutputStream out, String keyFingerprint, boolean asciiArmour) {
        GPGResult r = runGnuPG(plaintext, out, asciiArmour, "--trust-model", "always", "-r",
                keyFingerprint, "--encrypt", "-");
        if (r.hasMessage("END_ENCRYPTION")) {
            return Pair.cons(Result.OK, null);
        } else {
            return Pair.cons(Result.OTHER_FATAL_ERROR, r.humanMessages.toString());
        }
    }

    /**
     * Same passphrase handling as encryptFile. getDecryptResult derives the result from the exit
     * code and status lines.
     */
    public Pair<Result, String> decrypt(File inFile, File outFile, String passPhrase) {
        GPGResult r = runGnuPG(passPhrase, null, "--output", outFile.getAbsolutePath(), "--passphrase-fd", "0", "--decrypt",
                inFile.getAbsolutePath());
        return Pair.cons(getDecryptResult(r, outFile), r.humanMessages.toString());
    }

    /**
     * Builds its own GnuPG through the private constructor, which the nested class can reach, but
     * shares GNUPG_DIR with the singleton.
     */
    public static class GnuPGTest extends TestCase {

        private static final String pp = "Ir4JxHtClQKq";

        private GnuPG gpg;
        private File encrypted;
        private File decrypted;
        /**
         * Every file from createTempFile lands here so that tearDown removes it, including the
         * output names from createTempFileName.
         */
        private final Collection<File> junkFiles = Empty.list();
        private final String PUBLIC_KEY = Strings.joinObjects("\n", Common.readResource(GnuPG.class, "gpg_test_pubkey.txt"));
        private final String KEY_FINGERPRINT = "5C17FB205461A70125AD62AA43D41DCCDFB97508";

        private final String TEST_PLAINTEXT = "I am the walrus!";

        @Override
        public void setUp() throws Exception {
            // Must run before any gpg call so that the home directory and keyrings exist.
            initForTest(GNUPG_DIR);
            gpg = new GnuPG();
            encrypted = createTempFileName();
            decrypted = createTempFileName();
            super.setUp();
        }

        public void testNormal() throws Exception {
            File in = createTempFile(TEST_PLAINTEXT);
            Pair<Result, String> r = gpg.encryptFile(in, encrypted, "Gold's Gym", pp);
            assertEquals(getMessages(r), Result.OK, r.first);
            r = gpg.decrypt(encrypted, decrypted, pp);
            assertEquals(getMessages(r), Result.OK, r.first);
            assertEquals("I am the walrus!", Common.readFileToString(decrypted));
        }

        public void testDamagedFile() throws Exception {
            StringBuilder text = new StringBuilder();
            // The fixed seed makes the plaintext identical on every run.
            Random random = new Random(1);
            for (int i = 0; i < 20000; i++) {
                text.append(random.nextInt()).append(' ');
            }
            Pair<Result, String> r = gpg.encryptFile(createTempFile(text.toString()), encrypted, "Gold's Gym", pp);
            assertEquals(getMessages(r), Result.OK, r.first);
            byte[] b = Files.readAllBytes(encrypted.toPath());
            // Flips the lowest bit of the middle byte. For a 1000-byte file that is index 500.
            // Decryption must then fail with a non-zero exit and no BADSIG, ERRSIG, NODATA or
            // UNEXPECTED status to give OTHER_FATAL_ERROR.
            b[b.length / 2] ^= 1;
            Files.write(encrypted.toPath(), b);
            r = gpg.decrypt(encrypted, decrypted, pp);
            assertEquals(getMessages(r), Result.OTHER_FATAL_ERROR, r.first);
        }

        public void testEmptyFile() throws Exception {
            // The empty string fails Strings.hasContent, so nothing is written and the input stays
            // zero bytes long.
            File in = createTempFile("");
            Pair<Result, String> r = gpg.encryptFile(in, encrypted, "Gold's Gym", pp);
            assertEquals(getMessages(r), Result.OK, r.first);
            r = gpg.decrypt(encrypted, decrypted, pp);
            assertEquals(getMessages(r), Result.OK, r.first);
            assertEquals("", Common.readFileToString(decrypted));
        }

        public void testDecryptNoGpg() throws Exception {
            File f = createTempFile("No pgp data here");
            Pair<Result, String> r = gpg.decrypt(f, decrypted, pp);
            // Expects gpg to emit NODATA or UNEXPECTED for plain text with a non-zero exit.
            assertEquals(getMessages(r), Result.NOT_VALID_PGP, r.first);
        }

        public void testWithOwnKey() {
            String fingerprint = null;
            boolean importOk = false;
            try {
                Pair<Result, String> r = gpg.importKey(PUBLIC_KEY);
                fingerprint = r.second;
                assertEquals(r.toString(), Result.OK, r.first);
                assertEquals(KEY_FINGERPRINT, fingerprint);

                // The repeat import takes the IMPORT_OK 0 path and must still return OK.
                Pair<Result, String> r2 = gpg.importKey(PUBLIC_KEY);
                assertEquals(r2.toString(), Result.OK, r2.first);

                // Covers both --armor and binary output from the stream overload.
                for (boolean asciiArmor : new boolean[] { true, false }) {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Pair<Result, String> enc = gpg.encrypt(new ByteArrayInputStream(
                            Encoding.getUTF8Bytes(TEST_PLAINTEXT)), out, fingerprint, asciiArmor);
                    assertEquals("armor: " + asciiArmor + ", " + enc.toString(), Result.OK, enc.first);
                    assertTrue(out.toByteArray().length > 0);
                }
                importOk = true;
            } finally {
                {
                    // Runs even after a failed assertion so the key does not linger in the shared
                    // keyring. It falls back to the known fingerprint when import returned none.
                    // It asserts only when the try block completed, so a cleanup failure cannot
                    // hide the first failure.
                    String f = (fingerprint == null) ? KEY_FINGERPRINT : fingerprint;
                    Pair<Result, String> r = gpg.removeKey(f);
                    if (importOk) {
                        assertEquals(r.toString(), Result.OK, r.first);
                        assertNotNull(fingerprint);
                    }
                }
            }
        }

        @Override
        public void tearDown() throws Exception {
            for (File f : junkFiles) {
                try {
                    f.delete();
                } catch (Exception ex) {
                    LOG.warn("Could not delete " + f);
                }
            }
            super.tearDown();
        }

        /**
         * An existing directory is reused untouched. Otherwise it is created and filled with
         * pubring.gpg, secring.gpg and trustdb.gpg copied from resources.
         */
        private void initForTest(File gnupgDir) throws FileNotFoundException, IOException {
            if (gnupgDir.exists()) {
                // Piggy backing test
            } else {
                gnupgDir.mkdir();

                for (String name : new String[] { "pubring", "secring", "trustdb" }) {
                    FileOutputStream out = new FileOutputStream(new File(gnupgDir, name + ".gpg"));
                    IOUtils.copy(Common.getResourceAsStream(GnuPG.class, "gpg_test_" + name), out);
                    out.close();
                }
                // Each pair first clears the permission for everyone, then grants it to the owner
                // only, leaving the directory owner-only.
                GNUPG_DIR.setExecutable(false, false);
                GNUPG_DIR.setExecutable(true, true);
                GNUPG_DIR.setWritable(false, false);
                GNUPG_DIR.setWritable(true, true);
                GNUPG_DIR.setReadable(false, false);
                GNUPG_DIR.setReadable(true, true);
            }
        }

        /**
         * Reserves a unique name and then deletes the file, so gpg's --output creates it fresh. It
         * stays in junkFiles for cleanup.
         */
        private File createTempFileName() throws IOException {
            File f = createTempFile(null);
            f.delete();
            return f;
        }

        private File createTempFile(String data) throws IOException {
            File f = File.createTempFile("YGnuPG", null);
            if (Strings.hasContent(data)) {
                FileWriter fw = new FileWriter(f);
                fw.write(data);
                fw.close();
            }
            junkFiles.add(f);
            return f;
        }

        private static String getMessages(Pair<Result, String> r) {
            return String.format("Result: %s, errMsg: %s", r.first, r.second);
        }
    }

    /**
     * Exit code 0 alone means OK. Status lines are consulted only on failure: BADSIG or ERRSIG
     * wins over NODATA or UNEXPECTED, and anything else is OTHER_FATAL_ERROR. hasData is only
     * logged here.
     */
    private static Result getDecryptResult(GPGResult r, File outfile) {
        boolean hasData = hasData(outfile);
        logResult(r, hasData, "decrypt");

        if (r.exitCode == 0) {
            return Result.OK;
        } else {
            if (r.hasMessage("BADSIG", "ERRSIG")) {
                return Result.SIGNATURE_BAD;
            } else if (r.hasMessage("NODATA", "UNEXPECTED")) {
                return Result.NOT_VALID_PGP;
            } else {
                return Result.OTHER_FATAL_ERROR;
            }
        }
    }

    /**
     * Only a non-empty output file counts as success. The exit code and status lines are just
     * logged.
     */
    private static Result getEncryptResult(GPGResult r, File outfile) {
        boolean hasData = hasData(outfile);

        logResult(r, hasData, "encrypt");

        if (hasData) {
            return Result.OK;
        } else {
            return Result.OTHER_FATAL_ERROR;
        }
    }

    private static void logResult(GPGResult r, boolean hasData, String op) {
        LOG.debug(String.format("Result %s: exitCode: %d, hasData: %b, status: %s, messages: %s\n", op, r.exitCode,
                hasData, r.statusMessages, r.humanMessages));
    }

    /**
     * File.length returns 0 for a missing file, so absent output also counts as no data.
     */
    private static boolean hasData(File f) {
        if (f.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * --status-fd 2 makes gpg write machine-readable status lines to stderr mixed with its human
     * messages. This class separates the two.
     */
    private static class GPGResult {

        private static final String GNUPG_STATUS_MSG_PREFIX = "[GNUPG:] ";

        public final int exitCode;
        public final List<String> statusMessages = Empty.list();
        public final List<String> humanMessages = Empty.list();

        /**
         * Status lines lose their prefix, so "[GNUPG:] END_ENCRYPTION" is stored as
         * "END_ENCRYPTION". Empty stderr splits into one empty human message.
         */
        private GPGResult(int exitCode, String messages) {
            this.exitCode = exitCode;
            for (String s : messages.split("\n")) {
                if (s.startsWith(GNUPG_STATUS_MSG_PREFIX)) {
                    statusMessages.add(s.substring(GNUPG_STATUS_MSG_PREFIX.length()));
                } else {
                    humanMessages.add(s);
                }
            }
        }

        public boolean hasMessage(String... ml) {
            return getMessage(ml) != null;
        }

        /**
         * Returns the rest of the first status line, in output order, that starts with any given
         * prefix, so "NODATA" also matches "NODATA 1". An exact match returns "", which hasMessage
         * still counts as found.
         */
        public String getMessage(String... ml) {
            for (String statusMessage : statusMessages) {
                for (String m : ml) {
                    if (statusMessage.startsWith(m)) {
                        return statusMessage.substring(m.length());
                    }
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "exitCode: " + exitCode + ", statusMsg: " + statusMessages + ", msg: " + humanMessages;
        }

    }

    /**
     * Encodes the string with cs, or UTF-8 when cs is null, and uses it as gpg's input. No output
     * stream is attached and --armor is always added.
     */
    private GPGResult runGnuPG(String writeToStdout, Charset cs, String... commandArgs) {
        return runGnuPG(new ByteArrayInputStream(writeToStdout.getBytes(Utils.coalesce(cs, Encoding.CHARSET_UTF8))), null,
                true, commandArgs);
    }

    /**
     * Arguments are ordered as executable, --batch and --homedir, --status-fd 2, optional --armor,
     * then the caller's arguments. This keeps the options ahead of command arguments such as
     * --encrypt with its file. stderr is buffered whole and parsed only after waitFor returns, and
     * stdout goes to out when given.
     */
    private GPGResult runGnuPG(InputStream in, OutputStream out, boolean asciiArmor, String... commandArgs) {
        List<String> cmds = Empty.list();
        try {
            addGpgCommand(cmds);
        } catch (FileNotFoundException e) {
            throw new RuntimeException("GPG command not found");
        }
        cmds.add("--status-fd");
        cmds.add("2");
        if (asciiArmor) {
            cmds.add("--armor");
        }
        cmds.addAll(Arrays.asList(commandArgs));

        LOG.debug("GnuPG: " + cmds);
        try {
            Process p = new ProcessBuilder(cmds).start();
            ProcessIOWrapper pw = ProcessIOWrapper.sink(p).bufferStderr();

            if (out != null) {
                pw.connectStdout(out);
            }
            pw.waitFor(in);
            return new GPGResult(pw.exitValue(), pw.getBufferedStderrString());
        } catch (IOException ex) {
            throw Rethrow.rethrowWithComment(ex, "Could not run GnuPG: " + cmds);
        } catch (ProcessIOWrapper.ProcessDestroyedException ex) {
            throw Rethrow.rethrowWithComment(ex, "Was interrupted while waiting for gpg to finish: " + cmds);
        }
    }
}
