package com.telrario.common.report;

/**
 * The unsaved state of one report.
 */
public final class Draft {
	public ReportKind kind = ReportKind.BUG;
	public String title = "";
	public String body = "";
	public String contact = "";

	/**
	 * Whether nothing was typed. The kind is not counted.
	 */
	public boolean isEmpty() {
		// isBlank means text of only whitespace still counts as nothing typed.
		return title.isBlank() && body.isBlank() && contact.isBlank();
	}
}
