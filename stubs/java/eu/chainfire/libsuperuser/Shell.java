/*
 * Stand-in for eu.chainfire:libsuperuser, which no registry here serves. It holds only what
 * Watchdog calls: Shell.Pool.SU_2.run runs a command in a shell on this machine and hands each
 * line of its output and of its errors to the listener.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Shell {

    public interface OnSyncCommandLineListener {
        void onSTDOUT(String line);

        void onSTDERR(String line);
    }

    /**
     * Thrown when no shell can be run.
     */
    public static class ShellDiedException extends Exception {
        public ShellDiedException(Throwable cause) {
            super(cause);
        }
    }

    public static class Pool {
        public static final Pool SU_2 = new Pool();

        /**
         * Runs command and waits for it; returns its exit code.
         */
        public int run(String command, OnSyncCommandLineListener listener) throws ShellDiedException {
            try {
                // Starts a plain sh without su, so commands run with this process's own rights,
                // whereas libsuperuser's su pools run them in a root shell.
                Process process = new ProcessBuilder("sh", "-c", command).start();
                process.getOutputStream().close();
                Thread errors = new Thread(() -> readLines(process.getErrorStream(), listener, true));
                errors.start();
                readLines(process.getInputStream(), listener, false);
                errors.join();
                return process.waitFor();
            } catch (IOException e) {
                throw new ShellDiedException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new ShellDiedException(e);
            }
        }

        private static void readLines(InputStream stream, OnSyncCommandLineListener listener, boolean isError) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isError) {
                        listener.onSTDERR(line);
                    } else {
                        listener.onSTDOUT(line);
                    }
                }
            } catch (IOException ignored) {
                // the stream closes when the shell ends
            }
        }
    }
}
