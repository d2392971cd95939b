package com.telrario.common.compat;

import com.telrario.common.TelraRioCommon;

import java.nio.file.Path;
import java.util.Locale;

/** Opens a file or folder with the system's own program (file manager, image viewer). */
public final class Desktop {
	private Desktop() {
	}

	/** Never throws: a failure is logged. */
	public static void open(Path path) {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String file = path.toAbsolutePath().toString();
		String[] command = os.contains("win") ? new String[] {"explorer", file}
				: os.contains("mac") ? new String[] {"open", file}
				: new String[] {"xdg-open", file};

		try {
			new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (Exception e) {
			TelraRioCommon.LOGGER.warn("Couldn't open {}", path, e);
		}
	}
}
