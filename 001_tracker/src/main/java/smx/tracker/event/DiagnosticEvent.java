/*
 * Wraps one Diagnostic, set at construction, for DiagnosticListener.diagnosticReported to read
 * through getDiagnostic.
 */
package smx.tracker.event;

import java.util.EventObject;

import smx.tracker.Diagnostic;

// Peer class of the native SMX DiagnosticEvent
public class DiagnosticEvent extends EventObject {
	private Diagnostic m_diagnostic;

	public DiagnosticEvent(Object source, Diagnostic diagnostic) {
		super(source);

		m_diagnostic = diagnostic;
	}

	public Diagnostic getDiagnostic() {
		return m_diagnostic;
	}
}
