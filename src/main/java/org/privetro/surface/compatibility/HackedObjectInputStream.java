/*
 * Maps class names in the serialized stream from one package prefix to another before the classes
 * are resolved.
 */
package org.privetro.surface.compatibility;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads state files of the other version, whose classes were in the org.privetro.pro packages, as
 * today's classes of the same name.
 */
public class HackedObjectInputStream extends ObjectInputStream {
	private static final String OLD_PACKAGE = "org.privetro.pro.";
	private static final String NEW_PACKAGE = "org.privetro.";

	public HackedObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		ObjectStreamClass descriptor = super.readClassDescriptor();
		String name = descriptor.getName();
		// Any name holding the prefix is rewritten, array names included, so
		// org.privetro.pro.surface.HistoryState becomes org.privetro.surface.HistoryState. The
		// class is loaded without running static initialisers, and a missing class throws
		// ClassNotFoundException.
		if (!name.contains(OLD_PACKAGE)) {
			return descriptor;
		}
		return ObjectStreamClass.lookup(
				Class.forName(name.replace(OLD_PACKAGE, NEW_PACKAGE), false, getClass().getClassLoader()));
	}
}
