package se.brivinia.util;

import java.io.IOException;
import java.util.List;

/**
 * Runs shell commands for the batch preparation of APKs; output goes to this process's console.
 */
public class LinuxCommandUtil {
	/**
	 * Unpacks the APK (a zip file) into targetDir with the unzip command.
	 */
	public static void decompress(String apkFile, String targetDir) throws IOException {
		// -o overwrites existing files without asking, so unpacking again into the same folder
		// never stops at a prompt.
		run(new ProcessBuilder("unzip", "-o", "-q", apkFile, "-d", targetDir));
	}

	/**
	 * Runs the commands in order in one /bin/sh, so a leading "cd" holds for the rest, and stops
	 * at the first that fails.
	 */
	public static void exec(List<String> commands) throws IOException {
		// Each command becomes one shell line; -e exits at the first failure, and that non-zero
		// exit turns into an IOException in run.
		run(new ProcessBuilder("/bin/sh", "-e", "-c", String.join("\n", commands)));
	}

	private static void run(ProcessBuilder builder) throws IOException {
		// inheritIO sends the child's output to this console, so no pipe has to be drained for
		// waitFor to return.
		Process process = builder.inheritIO().start();
		try {
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new IOException(String.join(" ", builder.command()) + " exited with " + exitCode);
			}
		} catch (InterruptedException e) {
			// On interrupt the child is killed and the interrupt flag restored before the
			// exception is wrapped.
			process.destroy();
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}
}
