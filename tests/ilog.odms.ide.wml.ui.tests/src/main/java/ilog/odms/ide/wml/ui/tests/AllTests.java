package ilog.odms.ide.wml.ui.tests;

import ilog.odms.ide.wml.ui.PluginStartTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class)
@SuiteClasses({ PluginStartTest.class })
public class AllTests {
}
