package org.semanticweb.hobo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.semanticweb.hobo.cli.Main;

/**
 * Writes input files to a temporary folder and runs commands through the program's start.
 */
public abstract class JobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected String file(String name, String... lines) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return f.getPath();
	}

	protected String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	protected List<String> lines(String path) throws IOException {
		return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Runs java -jar hobo.jar with args and returns what it printed: {stdout, stderr}.
	 */
	protected String[] run(final String... args) throws Throwable {
		return printed(() -> Main.main(args));
	}

	/**
	 * Runs start and returns what it printed: {stdout, stderr}.
	 */
	protected static String[] printed(ThrowingRunnable start) throws Throwable {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true, "UTF-8"));
		System.setErr(new PrintStream(e, true, "UTF-8"));
		try {
			start.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { o.toString("UTF-8"), e.toString("UTF-8") };
	}
}
