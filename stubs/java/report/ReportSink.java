// Stand-in for the report sink that messaging.MessengerRequest holds (origin not identified; not
// served).
package report;

public interface ReportSink {
}
