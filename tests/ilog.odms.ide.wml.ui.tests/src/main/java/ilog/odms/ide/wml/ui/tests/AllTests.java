package ilog.odms.ide.wml.ui.tests;

import ilog.odms.ide.wml.ui.PluginStartTest;
import ilog.odms.ide.wml.ui.actions.RunOnWmlMenuTest;
import ilog.odms.ide.wml.ui.actions.RunOnWmlTest;
import ilog.odms.ide.wml.ui.views.WmlViewTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({ PluginStartTest.class, RunOnWmlMenuTest.class, RunOnWmlTest.class, WmlViewTest.class })
public class AllTests {
}
