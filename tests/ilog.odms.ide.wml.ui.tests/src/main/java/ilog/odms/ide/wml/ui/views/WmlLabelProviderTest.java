/*
 * Checks how WmlLabelProvider turns jobs built from JSON by JobTest.job into the jobs view's row
 * texts, dates, background colours and images.
 */
package ilog.odms.ide.wml.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ilog.odms.ide.ui.IloUIPlugin;
import ilog.odms.ide.wml.ui.client.JobTest;

import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;

import org.eclipse.swt.graphics.RGB;
import org.junit.Test;

/**
 * The status texts, dates and colours of the jobs view's rows.
 */
public class WmlLabelProviderTest {

	private final WmlLabelProvider _provider = new WmlLabelProvider();

	@Test
	public void translatesTheStatusWithItsDetails() throws Exception {
		// A completed job with both solve details reads as its state, then the solve status, then
		// the interruption status in brackets; a state the provider does not know reads as
		// "Unknown".
		assertEquals("Completed - Optimal solution (time limit reached)", _provider.formatStatus(JobTest.job( //$NON-NLS-1$
				"{\"status\":{\"state\":\"completed\"},\"solve_state\":{\"solve_status\":\"optimal_solution\",\"interruption_status\":\"timeout\"}}"))); //$NON-NLS-1$
		assertEquals("Unknown", _provider.formatStatus(JobTest.job("{\"status\":{\"state\":\"paused\"}}"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void formatsDatesAndColoursRowsByState() throws Exception {
		// The expected text comes from the same instant without its .678 seconds, so the short
		// format must drop them; text that is not an instant comes back unchanged, and null comes
		// back empty.
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
				.format(Date.from(Instant.parse("2020-01-02T03:04:05Z"))), //$NON-NLS-1$
				_provider.formatDate("2020-01-02T03:04:05.678Z")); //$NON-NLS-1$
		assertEquals("yesterday", _provider.formatDate("yesterday")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("", _provider.formatDate(null)); //$NON-NLS-1$
		assertEquals(IloUIPlugin.getTextColor(new RGB(230, 230, 255)),
				_provider.getBackground(JobTest.job("{\"status\":{\"state\":\"queued\"}}"), 0)); //$NON-NLS-1$
		assertEquals(IloUIPlugin.getTextColor(new RGB(250, 230, 215)),
				_provider.getBackground(JobTest.job("{\"status\":{\"state\":\"failed\"}}"), 0)); //$NON-NLS-1$
		// Only some states get a background: queued and failed each have their own colour, and
		// canceled has none.
		assertNull(_provider.getBackground(JobTest.job("{\"status\":{\"state\":\"canceled\"}}"), 0)); //$NON-NLS-1$
		String remote = "{\"input_data_references\":[{}],\"output_data_references\":[{}]}"; //$NON-NLS-1$
		// Neither column 0 of a job with input and output references nor column 6 of a job with
		// only input references shows an image.
		assertNull(_provider.getColumnImage(JobTest.job(remote), 0));
		assertNull(_provider.getColumnImage(JobTest.job("{\"input_data_references\":[{}]}"), 6)); //$NON-NLS-1$
	}
}
