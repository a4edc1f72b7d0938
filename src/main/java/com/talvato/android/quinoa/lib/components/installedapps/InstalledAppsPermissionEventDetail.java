package com.talvato.android.quinoa.lib.components.installedapps;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.events.IWriteEventDetails;

import java.io.IOException;

/**
 * One permission of an installed package: a permission the package declares (with its protection
 * level) or one it requests (with whether it is granted). The field that does not apply is null
 * and is written as JSON null.
 */
public class InstalledAppsPermissionEventDetail implements IWriteEventDetails {

	private static final Tracer TRACER = new Tracer(InstalledAppsPermissionEventDetail.class.getSimpleName());

	private final String name;
	private final Integer protectionLevel;
	private final Boolean granted;

	/**
	 * InstalledAppsEventDetailLoader sets exactly one of protectionLevel and granted; the other is
	 * null.
	 */
	InstalledAppsPermissionEventDetail(String name, Integer protectionLevel, Boolean granted) {
		this.name = name;
		this.protectionLevel = protectionLevel;
		this.granted = granted;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		InstalledAppsPermissionEventDetail that = (InstalledAppsPermissionEventDetail) o;

		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (protectionLevel != null ? !protectionLevel.equals(that.protectionLevel) : that.protectionLevel != null)
			return false;
		return granted != null ? granted.equals(that.granted) : that.granted == null;
	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (protectionLevel != null ? protectionLevel.hashCode() : 0);
		result = 31 * result + (granted != null ? granted.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "InstalledAppsPermissionEventDetail{" +
				"name='" + name + '\'' +
				", protectionLevel=" + protectionLevel +
				", granted=" + granted +
				'}';
	}

	@Override
	public void writeDetails(JsonWriter writer) {
		try {
			writer.name("name").value(name);
			// A null Integer or Boolean goes through JsonWriter's null handling. If the writer has
			// serializeNulls off, the key is left out.
			writer.name("protection_level").value(protectionLevel);
			writer.name("granted").value(granted);
		} catch (IOException e) {
			// An IOException is traced and swallowed, so the enclosing JSON object may hold only
			// some of its keys.
			TRACER.traceError(e);
		}
	}
}
