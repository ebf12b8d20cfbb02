/*
 * Supplies the text, icon and background color for each cell of the job table, whose seven columns
 * show a job's id, project, run configuration, three timestamps and a combined status. Status
 * values from the service are mapped to localized messages. Completed jobs get decision and
 * interruption detail appended, and failed jobs get their failure message. Timestamps are parsed
 * from the service's ISO form and reformatted for display. The provider creates one image when it
 * is built and releases it in dispose, and it colors each row by the job's state.
 */
package ilog.odms.ide.wml.ui.views;

import ilog.odms.ide.ui.IloUIPlugin;
import ilog.odms.ide.wml.ui.WmlUIImages;
import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.client.Job;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class WmlLabelProvider implements ITableLabelProvider,
		ITableFontProvider,
		ITableColorProvider {

	/**
	 * Background for failed rows; the two fields below serve completed rows (green) and queued or
	 * running rows (blue).
	 */
	private Color _redColor = IloUIPlugin.getTextColor(new RGB(250, 230, 215));

	private Color _greenColor = IloUIPlugin
			.getTextColor(new RGB(230, 250, 215));

	private Color _blueColor = IloUIPlugin.getTextColor(new RGB(230, 230, 255));

	/**
	 * Created once per provider instance and released in dispose; WmlView.getLabelProvider builds
	 * a new provider on each call, so each provider holds its own image.
	 */
	private Image _cosImage = WmlUIImages.COS_JOB.createImage();

	/**
	 * Short date and time in the default locale and JVM zone, so seconds are dropped: a UTC time
	 * of 14:05:09 shows as 15:05 in a zone one hour ahead.
	 */
	private static DateFormat _dateFormat = DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.SHORT);

	/**
	 * Parses only up to seconds, in UTC, the zone of the service's dates. A suffix such as ".123Z"
	 * after the seconds is ignored, since parse stops once the pattern is matched.
	 */
	private static DateFormat iso8601 = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss"); //$NON-NLS-1$

	static {
		// Without this the parser would read stamps as local time, shifting every displayed time
		// by the local offset.
		iso8601.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
	}

	/**
	 * No listeners are kept, so the provider never announces label changes on its own.
	 */
	public void addListener(ILabelProviderListener listener) {

	}

	public void dispose() {
		_cosImage.dispose();

	}

	/**
	 * False tells the viewer that no property change on a job alters its label; labels change only
	 * when the elements are refreshed.
	 */
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {

	}

	/**
	 * Maps a lifecycle status to its localized label; any other value gets the unknown
	 * decision-status message. The status must not be null, because a string switch throws
	 * NullPointerException on null.
	 */
	private String getJobStatusTranslated(String status) {
		switch (status) {
		case "queued":
			return WmlUIMessages.job_status_queued; //$NON-NLS-1$
		case "running":
			return WmlUIMessages.job_status_running; //$NON-NLS-1$
		case "failed":
			return WmlUIMessages.job_status_failed; //$NON-NLS-1$
		case "completed":
			return WmlUIMessages.job_status_completed; //$NON-NLS-1$
		case "canceled":
			return WmlUIMessages.job_status_canceled; //$NON-NLS-1$
		}
		return WmlUIMessages.job_decision_status_unknown;
	}

	/**
	 * Maps a completed job's decision outcome; unmatched values give the same message as
	 * "unknown".
	 */
	private String getJobDecisionStatusTranslated(String status) {
		switch (status) {
		case "optimal_solution":
			return WmlUIMessages.job_decision_status_optimal_solution; //$NON-NLS-1$
		case "feasible_solution":
			return WmlUIMessages.job_decision_status_feasible_solution; //$NON-NLS-1$
		case "infeasible_or_unbounded_solution":
			return WmlUIMessages.job_decision_status_infeasible_or_unbounded_solution; //$NON-NLS-1$
		case "infeasible_solution":
			return WmlUIMessages.job_decision_status_infeasible_solution; //$NON-NLS-1$
		case "unbounded_solution":
			return WmlUIMessages.job_decision_status_unbounded_solution; //$NON-NLS-1$
		case "unknown":
			return WmlUIMessages.job_decision_status_unknown; //$NON-NLS-1$
		}
		return WmlUIMessages.job_decision_status_unknown;
	}

	/**
	 * Maps why a completed job stopped; unmatched values fall back to the unknown decision-status
	 * message.
	 */
	private String getJobInterruptionStatusTranslated(String status) {
		switch (status) {
		case "stop":
			return WmlUIMessages.job_interruption_stop; //$NON-NLS-1$
		case "kill":
			return WmlUIMessages.job_interruption_kill; //$NON-NLS-1$
		case "timeout":
			return WmlUIMessages.job_interruption_timeout; //$NON-NLS-1$
		case "engine_limit":
			return WmlUIMessages.job_interruption_engine_limit; //$NON-NLS-1$
		case "out_of_memory":
			return WmlUIMessages.job_interruption_out_of_memory; //$NON-NLS-1$
		}
		return WmlUIMessages.job_decision_status_unknown;
	}

	/**
	 * Null gives an empty cell. A value that does not begin in the yyyy-MM-ddTHH:mm:ss shape is
	 * shown exactly as received.
	 */
	public String formatDate(String isoDate) {
		if (isoDate == null) {
			return ""; //$NON-NLS-1$
		}
		try {
			Date date = iso8601.parse(isoDate);
			return _dateFormat.format(date);
		} catch (ParseException e) {
			return isoDate;
		}

	}

	/**
	 * A failed job gives "<label> (<message> )", with a space before the closing parenthesis. A
	 * completed job gives "<label> - <decision> (<interruption>)", and each part is added only
	 * when it is non-null. Any other status gives the label alone.
	 */
	public String formatStatus(Job job) {
		String failure;
		String jobStatus = job.getJobStatus();
		String finalStatus = getJobStatusTranslated(jobStatus);
		if ("failed".equals(jobStatus)) { //$NON-NLS-1$
			failure = job.getFailureMessage();
			finalStatus += " (" + failure + " )"; //$NON-NLS-1$ //$NON-NLS-2$
		} else if ("completed".equals(jobStatus)) { //$NON-NLS-1$
			String decisionStatus = job.getDecisionStatus();
			if (decisionStatus != null) {
				String decisionStatusTranslated = getJobDecisionStatusTranslated(decisionStatus);
				finalStatus += " - " + decisionStatusTranslated; //$NON-NLS-1$
			}
			String interruptionStatus = job.getInterruptionStatus();
			if (interruptionStatus != null) {
				String interruptionStatusTranslated = getJobInterruptionStatusTranslated(interruptionStatus);
				finalStatus += " (" + interruptionStatusTranslated + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return finalStatus;
	}

	/**
	 * Column indexes must follow the header order in WmlView; non-Job elements or indexes outside
	 * 0-6 return null.
	 */
	public String getColumnText(Object element, int column) {
		if (element instanceof Job) {
			Job job = (Job) element;
			switch (column) {
			case 0:
				return job.getId();
			case 1:
				return job.getProject();
			case 2:
				return job.getRunConfig();
			case 3:
				// Timestamps go through formatDate, so missing values show as blank.
				return formatDate(job.getCreatedAt());
			case 4:
				return formatDate(job.getRunnedAt());
			case 5:
				return formatDate(job.getCompletedAt());
			case 6:
				return formatStatus(job);
			}
		}
		return null;
	}

	/**
	 * An icon appears only in the status column, and only when both input and output are remote;
	 * if either side is local, there is no icon.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 6 && element instanceof Job) {
			Job job = (Job) element;
			return (job.isInputLocal() || job.isOutputLocal()) ? null
					: _cosImage;
		}
		return null;
	}

	public Font getFont(Object element, int columnIndex) {
		return null;
	}

	public Color getForeground(Object element, int columnIndex) {
		return null;
	}

	/**
	 * Queued and running rows are blue, failed rows red, and completed rows green; a null status
	 * or any other value, such as canceled, keeps the default background.
	 */
	public Color getBackground(Object element, int columnIndex) {
		if (element instanceof Job) {
			Job job = (Job) element;
			String jobstatus = job.getJobStatus();
			if (jobstatus != null) {
				switch (jobstatus) {
				case "queued":
				case "running":
					return _blueColor;
				case "failed":
					return _redColor;
				case "completed":
					return _greenColor;
				}
			}
		}
		return null;
	}

}
