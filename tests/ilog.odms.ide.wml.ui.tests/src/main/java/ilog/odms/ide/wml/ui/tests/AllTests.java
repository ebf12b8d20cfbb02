/*
 * Gathers the plug-in's UI tests into one JUnit 4 suite, which TestApplication runs on the
 * workbench's UI thread; the suite's result decides the exit code.
 */
package ilog.odms.ide.wml.ui.tests;

import ilog.odms.ide.wml.ui.PluginStartTest;
import ilog.odms.ide.wml.ui.actions.RunOnWmlMenuTest;
import ilog.odms.ide.wml.ui.actions.RunOnWmlTest;
import ilog.odms.ide.wml.ui.client.JobTest;
import ilog.odms.ide.wml.ui.client.RestClientTest;
import ilog.odms.ide.wml.ui.views.WmlLabelProviderTest;
import ilog.odms.ide.wml.ui.preferences.WmlPreferencePageTest;
import ilog.odms.ide.wml.ui.views.WmlViewTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Suite runs the listed classes in the order given.
 */
@RunWith(Suite.class)
@SuiteClasses({ PluginStartTest.class, WmlPreferencePageTest.class, RunOnWmlMenuTest.class, RunOnWmlTest.class, WmlViewTest.class, JobTest.class,
		WmlLabelProviderTest.class, RestClientTest.class })
public class AllTests {
}
