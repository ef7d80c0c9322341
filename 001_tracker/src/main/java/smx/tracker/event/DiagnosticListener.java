package smx.tracker.event;

import java.util.EventListener;

// Java counterpart of the native SMX DiagnosticListener interface
public interface DiagnosticListener extends EventListener {
	/* This callback is called when a diagnostic event is reported. */
	void diagnosticReported(DiagnosticEvent event);
}
